package solrafen.frameworks.browse.clouds;

import solrafen.frameworks.acl.Acl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

/**
 * A storage session that S3BaseBrowseSession can browse: buckets of type B holding objects of
 * type O, failing with E.
 */
public interface Browsable<B, O, E extends Exception> {

    B[] listBuckets() throws IOException, E;

    B createBucket(String pBucketName, String pLocation, Map<String, Object> pMetaData, Acl pAcl)
        throws IOException, E;

    void deleteBucket(String pBucketName, boolean pForce) throws IOException, E;

    /** Lists one level under pDirPath: its objects and its sub-folders as common prefixes. */
    BrowseResult<O> listDirectory(String pBucketName, String pDirPath, boolean pMetadata,
                                  boolean pPartial, String pMarker, int pMaxKeys,
                                  boolean pCompleteListing) throws IOException, E;

    /** Lists every object whose key starts with pPrefix, sub-folders included. */
    BrowseResult<O> listBucket(String pBucketName, String pPrefix, boolean pMetadata,
                               boolean pPartial, String pMarker, int pMaxKeys,
                               boolean pCompleteListing) throws IOException, E;

    boolean directoryExists(String pBucketName, String pKey) throws IOException, E;

    O upload(String pBucketName, String pKey, InputStream pInputStream, long pSize, Acl pAcl,
             Map<String, Object> pMetaData) throws IOException, E;

    BucketAndKey getBucketAndKey(URI pUri, boolean pAllowNoBucket, boolean pAllowEmptyKey);

    /**
     * A path split into its bucket (the first path element) and its key (the rest, a trailing
     * slash kept).
     */
    final class BucketAndKey {
        private final String mBucket;
        private final String mKey;

        BucketAndKey(String pBucket, String pKey) {
            mBucket = pBucket;
            mKey = pKey;
        }

        public String getBucket() {
            return mBucket;
        }

        public String getKey() {
            return mKey;
        }
    }

    /**
     * One listing: the objects and the common prefixes (sub-folders, ending in "/").
     */
    interface BrowseResult<O> {
        O[] getObjects();

        String[] getCommonPrefixes();
    }

    final class Helper {

        private Helper() {
        }

        /**
         * Splits the URI's (decoded) path: "/c/a/b" gives bucket "c" and key "a/b", "/c/a/" gives key
         * "a/". A path without bucket gives a null bucket and an empty key.
         *
         * @throws IllegalArgumentException for a missing bucket or an empty key when not allowed
         */
        public static BucketAndKey getBucketAndKey(URI pUri, boolean pAllowNoBucket,
                                                   boolean pAllowEmptyKey) {
            String path = pUri.getPath() == null ? "" : pUri.getPath();
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            final int slash = path.indexOf('/');
            final String bucket = slash < 0 ? path : path.substring(0, slash);
            final String key = slash < 0 ? "" : path.substring(slash + 1);
            if (bucket.isEmpty()) {
                if (!pAllowNoBucket) {
                    throw new IllegalArgumentException("No bucket in path: " + pUri);
                }
                return new BucketAndKey(null, "");
            }
            if (key.isEmpty() && !pAllowEmptyKey) {
                throw new IllegalArgumentException("No key in path: " + pUri);
            }
            return new BucketAndKey(bucket, key);
        }

        public static String asBucket(URI pUri) {
            return getBucketAndKey(pUri, false, false).getBucket();
        }

        public static String asKey(URI pUri) {
            return getBucketAndKey(pUri, false, false).getKey();
        }
    }
}
