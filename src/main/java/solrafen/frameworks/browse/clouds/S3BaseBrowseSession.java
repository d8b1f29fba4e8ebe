package solrafen.frameworks.browse.clouds;

import solrafen.frameworks.browse.BrowseEntry;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.job.BrowseAction;
import solrafen.frameworks.io.RemoteFile;
import solrafen.frameworks.io.StatTimes;
import solrafen.frameworks.job.JobExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Browse session over a bucket storage (buckets B of objects O, errors E). Folders are key
 * prefixes ending in "/"; an empty folder is kept by a marker object at getNewFolderRealPath.
 * Remote calls go through executeWithRetry; errors are mapped by toBrowseException.
 */
public abstract class S3BaseBrowseSession<B, O, E extends Exception> implements BrowseSession {

    /** Page size of the listings. */
    private static final int LIST_CHUNK_SIZE = 1000;

    private final Browsable<B, O, E> mSession;
    private final boolean mUseSharedExeSession;
    private Browsable<B, O, E> mExecutingSession;

    /**
     * @param pUseSharedExeSession true to run mv and cp on pSession itself instead of a session of
     *        their own (createExecutingSession)
     */
    protected S3BaseBrowseSession(Browsable<B, O, E> pSession, boolean pUseSharedExeSession) {
        mSession = pSession;
        mUseSharedExeSession = pUseSharedExeSession;
    }

    protected Browsable<B, O, E> getSession() {
        return mSession;
    }

    /** The session mv and cp run on, created once. */
    protected Browsable<B, O, E> getExecutingSession() throws IOException, E {
        if (mUseSharedExeSession) {
            return mSession;
        }
        synchronized (this) {
            if (mExecutingSession == null) {
                mExecutingSession = createExecutingSession();
            }
            return mExecutingSession;
        }
    }

    protected Browsable.BucketAndKey getBucketAndKey(URI pUri, boolean pAllowNoBucket,
                                                     boolean pAllowEmptyKey) {
        return mSession.getBucketAndKey(pUri, pAllowNoBucket, pAllowEmptyKey);
    }

    /** Maps any failure to a BrowseException; a BrowseException is returned as it is. */
    protected BrowseException toBrowseException(String pMsg, Exception pE) {
        if (pE instanceof BrowseException) {
            return (BrowseException) pE;
        }
        return new BrowseException(BrowseErrCode.SESSION_OPERATION_ERROR,
            "Error in " + pMsg + ": " + pE, pE);
    }

    /** Always throws pE mapped by toBrowseException. */
    protected void handleException(String pMsg, Exception pE) throws BrowseException {
        throw toBrowseException(pMsg, pE);
    }

    /**
     * The object named exactly pPath, or null. It is looked up by listing with pPath as prefix,
     * uncommitted uploads included (these are listed under their name plus the partial
     * extension). A name sorts before every longer name it starts, so one entry is enough.
     */
    protected O fileExists(String pBucket, String pPath, boolean pMeta) throws BrowseException {
        try {
            final O[] objects = executeWithRetry(() ->
                mSession.listBucket(pBucket, pPath, pMeta, true, null, 1, false)).getObjects();
            for (O o : objects) {
                if (pPath.equals(getKey(o))) {
                    return o;
                }
            }
            return null;
        } catch (Exception e) {
            final BrowseException ex = toBrowseException("fileExists", e);
            // A missing bucket means a missing file.
            if (ex.getBrowseErrCode() == BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY) {
                return null;
            }
            throw ex;
        }
    }

    protected boolean isDirectory(O pFile) {
        return getKey(pFile).endsWith("/");
    }

    @Override
    public List<BrowseEntry> ls(URI pUri) throws BrowseException {
        final List<BrowseEntry> result = new ArrayList<>();
        try {
            if (isRoot(pUri)) {
                for (B bucket : executeWithRetry(() -> mSession.listBuckets())) {
                    result.add(bucketEntry(bucket));
                }
                return result;
            }
            final Browsable.BucketAndKey bn = getBucketAndKey(pUri, false, true);
            final String bucket = bn.getBucket();
            final String dir = asDirectory(bn.getKey());
            final O file = findFile(bucket, bn.getKey(), false);
            O[] files;
            if (file != null) {
                files = newObjectArray(file);
            } else {
                final Browsable.BrowseResult<O> list = executeWithRetry(() ->
                    mSession.listDirectory(bucket, dir, false, true, null, LIST_CHUNK_SIZE, true));
                // Sub-folders first, in listing order.
                files = list.getObjects();
                final String[] prefixes = list.getCommonPrefixes();
                for (int i = prefixes.length - 1; i >= 0; i--) {
                    files = newObjectArray(newDirectory(bucket, prefixes[i]), files);
                }
                // A missing bucket fails the listing; a missing folder lists nothing.
                if (files.length == 0 && !dir.isEmpty()) {
                    throw noSuchFile(pUri);
                }
            }
            for (O f : files) {
                // The folder's own marker is listed as the folder itself.
                if (!getKey(f).equals(dir)) {
                    result.add(toEntry(fileStat(f)));
                }
            }
        } catch (Exception e) {
            handleException("ls", e);
        }
        return result;
    }

    @Override
    public BrowseEntry stat(URI pUri) throws BrowseException {
        try {
            if (isRoot(pUri)) {
                return new BrowseEntry("/", true, 0, 0, getDirectoryPermissions("/"), null);
            }
            final Browsable.BucketAndKey bn = getBucketAndKey(pUri, false, true);
            final String bucket = bn.getBucket();
            if (bn.getKey().isEmpty()) {
                for (B b : executeWithRetry(() -> mSession.listBuckets())) {
                    if (bucket.equals(getBucketName(b))) {
                        return bucketEntry(b);
                    }
                }
                throw noSuchFile(pUri);
            }
            final O file = findFile(bucket, bn.getKey(), true);
            if (file != null) {
                return toEntry(fileStat(file));
            }
            final String dir = asDirectory(bn.getKey());
            if (executeWithRetry(() -> mSession.directoryExists(bucket, dir))) {
                return toEntry(newDirectory(bucket, dir));
            }
            throw noSuchFile(pUri);
        } catch (Exception e) {
            handleException("stat", e);
        }
        return null;
    }

    /**
     * At the bucket level, creates the bucket. Else creates the folder marker at
     * getNewFolderRealPath; without pCreateParents the parent folder must exist. pStamps are not
     * stored.
     */
    public boolean remoteMkdir(URI pUri, boolean pCreateParents, StatTimes pStamps)
        throws BrowseException {
        try {
            final Browsable.BucketAndKey bn = getBucketAndKey(pUri, false, true);
            final String bucket = bn.getBucket();
            final String dir = asDirectory(bn.getKey());
            if (executeWithRetry(() -> mSession.directoryExists(bucket, dir))) {
                return false;
            }
            if (dir.isEmpty()) {
                executeWithRetry(() -> mSession.createBucket(bucket, null, null, null));
                return true;
            }
            final String parent = dir.substring(0, dir.lastIndexOf('/', dir.length() - 2) + 1);
            if (!pCreateParents
                && !executeWithRetry(() -> mSession.directoryExists(bucket, parent))) {
                throw new BrowseException(BrowseErrCode.NO_PARENT_DIRECTORY,
                    "No parent directory for: " + pUri.getPath());
            }
            final String marker = getNewFolderRealPath(dir);
            executeWithRetry(() -> mSession.upload(bucket, marker,
                new ByteArrayInputStream(new byte[0]), 0, null, null));
            return true;
        } catch (Exception e) {
            handleException("mkdir", e);
        }
        return false;
    }

    @Override
    public void rm(URI pUri) throws BrowseException {
        try {
            final Browsable.BucketAndKey bn = getBucketAndKey(pUri, false, true);
            final String bucket = bn.getBucket();
            if (bn.getKey().isEmpty()) {
                executeWithRetry(() -> {
                    mSession.deleteBucket(bucket, true);
                    return null;
                });
                return;
            }
            if (findFile(bucket, bn.getKey(), false) != null) {
                deleteObjects(new RemoteFile[]{new RemoteFile(pUri)});
                return;
            }
            // A folder: every object under it, its markers included (listed as "x/").
            final String dir = asDirectory(bn.getKey());
            final O[] objects = listAll(bucket, dir);
            if (objects.length == 0) {
                throw noSuchFile(pUri);
            }
            final RemoteFile[] files = new RemoteFile[objects.length];
            for (int i = 0; i < objects.length; i++) {
                files[i] = new RemoteFile(new URI(pUri.getScheme(), pUri.getAuthority(),
                    "/" + bucket + "/" + getKey(objects[i]), null, null));
            }
            deleteObjects(files);
        } catch (Exception e) {
            handleException("rm", e);
        }
    }

    @Override
    public void mv(URI pSrc, URI pDst) throws BrowseException {
        copyOrMove(pSrc, pDst, true);
    }

    @Override
    public void cp(URI pSrc, URI pDst) throws BrowseException {
        copyOrMove(pSrc, pDst, false);
    }

    private void copyOrMove(URI pSrc, URI pDst, boolean pMove) throws BrowseException {
        try {
            final Browsable.BucketAndKey src = getBucketAndKey(pSrc, false, false);
            if (findFile(src.getBucket(), src.getKey(), false) == null) {
                throw noSuchFile(pSrc);
            }
            final Browsable.BucketAndKey dst = getBucketAndKey(pDst, false, true);
            String dstKey = dst.getKey();
            if (dstKey.isEmpty() || dstKey.endsWith("/")
                || executeWithRetry(() -> mSession.directoryExists(dst.getBucket(), dst.getKey()))) {
                dstKey = asDirectory(dstKey) + lastElement(src.getKey());
            }
            final BrowseAction<Void> action = pMove
                ? createMoveAction(getBrowseExecutor(), getExecutingSession(), src.getBucket(),
                    src.getKey(), dst.getBucket(), dstKey)
                : createCopyAction(getBrowseExecutor(), getExecutingSession(), src.getBucket(),
                    src.getKey(), dst.getBucket(), dstKey);
            action.execute();
        } catch (Exception e) {
            handleException(pMove ? "mv" : "cp", e);
        }
    }

    @Override
    public long du(URI pUri) throws BrowseException {
        long total = 0;
        try {
            if (isRoot(pUri)) {
                for (B b : executeWithRetry(() -> mSession.listBuckets())) {
                    total += sizeOf(listAll(getBucketName(b), ""));
                }
                return total;
            }
            final Browsable.BucketAndKey bn = getBucketAndKey(pUri, false, true);
            final O file = findFile(bn.getBucket(), bn.getKey(), false);
            if (file != null) {
                return getContentLength(fileStat(file));
            }
            final String dir = asDirectory(bn.getKey());
            final O[] objects = listAll(bn.getBucket(), dir);
            // A missing bucket fails the listing; a missing folder lists nothing.
            if (objects.length == 0 && !dir.isEmpty()) {
                throw noSuchFile(pUri);
            }
            total = sizeOf(objects);
        } catch (Exception e) {
            handleException("du", e);
        }
        return total;
    }

    /** Every object under pPrefix, at any depth; folder markers are listed as "x/". */
    private O[] listAll(String pBucket, String pPrefix) throws Exception {
        return executeWithRetry(() ->
            mSession.listBucket(pBucket, pPrefix, false, false, null, LIST_CHUNK_SIZE, true))
            .getObjects();
    }

    private long sizeOf(O[] pObjects) {
        long total = 0;
        for (O o : pObjects) {
            if (!isDirectory(o)) {
                total += getContentLength(o);
            }
        }
        return total;
    }

    /** The file at pKey, or null for a folder path or a missing file. */
    private O findFile(String pBucket, String pKey, boolean pMeta) throws BrowseException {
        if (pKey.isEmpty() || pKey.endsWith("/")) {
            return null;
        }
        return fileExists(pBucket, pKey, pMeta);
    }

    private BrowseEntry toEntry(O pFile) {
        final String key = getKey(pFile);
        if (isDirectory(pFile)) {
            return new BrowseEntry(lastElement(key), true, 0, getLastModifiedTime(pFile),
                getDirectoryPermissions(key), getTimeStamps(pFile));
        }
        return new BrowseEntry(lastElement(key), false, getContentLength(pFile),
            getLastModifiedTime(pFile), getPermissions(pFile), getTimeStamps(pFile));
    }

    private BrowseEntry bucketEntry(B pBucket) {
        return new BrowseEntry(getBucketName(pBucket), true, 0, getCreationTime(pBucket),
            getBucketPermissions(pBucket), null);
    }

    private static BrowseException noSuchFile(URI pUri) {
        return new BrowseException(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY,
            "No such file or directory: " + pUri.getPath());
    }

    private static boolean isRoot(URI pUri) {
        return pUri.getPath() == null || pUri.getPath().isEmpty() || pUri.getPath().equals("/");
    }

    /** "a/b" and "a/b/" give "a/b/"; "" stays "" (the bucket root). */
    private static String asDirectory(String pKey) {
        return pKey.isEmpty() || pKey.endsWith("/") ? pKey : pKey + "/";
    }

    /** "a/b" and "a/b/" give "b". */
    private static String lastElement(String pKey) {
        final String key = pKey.endsWith("/") ? pKey.substring(0, pKey.length() - 1) : pKey;
        return key.substring(key.lastIndexOf('/') + 1);
    }

    // Hooks

    protected abstract JobExecutor getBrowseExecutor();

    protected abstract <V> V executeWithRetry(Callable<V> pCall) throws Exception;

    /** The session getExecutingSession hands out when it is not shared. */
    protected abstract Browsable<B, O, E> createExecutingSession();

    /** The key of the marker object that keeps the folder pPath. */
    protected abstract String getNewFolderRealPath(String pPath);

    /** Deletes the given files; returns once all are done. */
    protected abstract void deleteObjects(RemoteFile[] pRemoteFiles) throws Exception;

    protected abstract BrowseAction<Void> createMoveAction(JobExecutor pExecutor,
                                                           Browsable<B, O, E> pSession,
                                                           String pSrcBucket, String pSrcKey,
                                                           String pDstBucket, String pDstKey)
        throws IOException, E;

    protected abstract BrowseAction<Void> createCopyAction(JobExecutor pExecutor,
                                                           Browsable<B, O, E> pSession,
                                                           String pSrcBucket, String pSrcKey,
                                                           String pDstBucket, String pDstKey)
        throws IOException, E;

    /** The file as it should be shown, e.g. with the progress of an upload. */
    protected abstract O fileStat(O pFile) throws BrowseException;

    protected abstract String getKey(O pFile);

    /** An object standing for the folder pKey (a prefix ending in "/"). */
    protected abstract O newDirectory(String pBucket, String pKey);

    /** Marks the object's key as a directory key. */
    protected abstract void ensureDirectory(O pObject);

    protected abstract O[] newObjectArray(O pFile);

    /** pFile in front of pFiles. */
    protected abstract O[] newObjectArray(O pFile, O[] pFiles);

    protected abstract O newObject(String pKey);

    protected abstract int getPermissions(O pFile);

    protected abstract int getDirectoryPermissions(String pPath);

    protected abstract long getLastModifiedTime(O pFile);

    protected abstract StatTimes getTimeStamps(O pFile);

    protected abstract long getContentLength(O pFile);

    protected abstract String getBucketName(B pBucket);

    protected abstract int getBucketPermissions(B pBucket);

    protected abstract long getCreationTime(B pBucket);
}
