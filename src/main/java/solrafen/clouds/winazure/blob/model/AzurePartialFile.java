/*
 * Models the partial-file record of an upload to Azure blob storage, adding to PartialFile a
 * block-API flag and a thread-safe set of uploaded parts kept in destination-offset order. Parts
 * enter through setParts or addPart and leave through cleanupSection. getParts returns a snapshot
 * array for the checks to work on. isComplete and verifyCompletion use AzurePart to measure the
 * bytes the parts cover against the final size, and verifyCompletion also fails on gaps or
 * overlaps.
 */
package solrafen.clouds.winazure.blob.model;

import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.net.UEncoding;
import solrafen.frameworks.transfer.PartialFile;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.util.ByteSizeSpec;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.soyatec.windowsazure.blob.IBlobProperties;

public class AzurePartialFile extends PartialFile {

    /** Read an AzurePartialFile from json-bytes. */
    public static AzurePartialFile fromJson(byte[] pJson, long pLastModified)
    throws IOException {
        // The initiated date is not read from the JSON; it is set from the caller's last-modified
        // value.
        AzurePartialFile r = PartialFile.fromJson(pJson, AzurePartialFile.class);
        r.setInitiatedDate(pLastModified);
        return r;
    }

    public static AzurePartialFile createPartialFile(URI pUri, boolean pBlockApi, String pPartialExt,
                                                     long pFinalContentLength, long pPartSize,
                                                     String pTransferId)  {
        Browsable.BucketAndKey bn = Browsable.Helper.getBucketAndKey(pUri, false, false);
        // For bucket b, key k and extension .p this gives /b/k.p before URL encoding; the new
        // record has no storage object attached.
        String partialPath = absolute(bn.getBucket() + "/" + bn.getKey() + pPartialExt);
        return new AzurePartialFile(null,
                                    pUri,
                                    pBlockApi,
                                    pFinalContentLength,
                                    pPartSize, createURI(partialPath),
                                    pTransferId);
    }

    private static String absolute(String pPath) {
        if (!pPath.startsWith("/"))
            pPath = "/" + pPath;
        return pPath;
    }

    private static URI createURI(String pPath)  {
        return URI.create(UEncoding.urlEncode(pPath));
    }

    // props

    private boolean mBlockApi;
    /**
     * Ordering comes from AzurePart.compareTo, so two parts with the same offset cannot coexist;
     * the synchronized wrapper guards single calls, and the compound operations below lock on the
     * set itself.
     */
    private final SortedSet<AzurePart> mParts = Collections.synchronizedSortedSet(new TreeSet<AzurePart>());

    // ctor

    protected AzurePartialFile() {}

    AzurePartialFile(IBlobProperties pObject, URI pTarget, boolean pBlockApi,
                     long pFinalContentLength, long pPartSize,
                     URI pPartialPath, String pTransferId) {
        super(pTarget, pFinalContentLength, pPartSize, pPartialPath, null, pTransferId);
        setTransferId(pTransferId);
        setStorageObject(pObject);
        setBlockApi(pBlockApi);
    }

    // PartialFile

    @Override public IBlobProperties getStorageObject() { return (IBlobProperties)super.getStorageObject(); }

    public boolean isBlockApi() {
        return mBlockApi;
    }

    private void setBlockApi(boolean pBlockApi) {
        this.mBlockApi = pBlockApi;
    }

    // get

    @JsonIgnore public String getBucket() { return Browsable.Helper.asBucket(getTargetPath()); }

    @JsonIgnore public String getPartialKey() { return Browsable.Helper.asKey(getPartialPath()); }

    @JsonIgnore public String getTargetKey() { return Browsable.Helper.asKey(getTargetPath()); }

    int getPartCount() { return mParts.size(); }

    public void setParts(List<AzurePart> pList) {
        // Clearing and refilling under one lock keeps other threads from seeing a half-replaced
        // set.
        synchronized(mParts) {
            mParts.clear();
            mParts.addAll(pList);
        }
    }

    public AzurePart[] getParts() {
        // toArray runs under the lock so the snapshot is consistent, and callers can sort the
        // returned array without touching the set.
        synchronized(mParts) {
            return mParts.toArray(new AzurePart[mParts.size()]);
        }
    }

    public void addPart(AzurePart pPart) { mParts.add(pPart); }

    /** Remove parts that are within the section. */
    void cleanupSection(TransferSection pSection) {
        if (pSection == null) return;
        synchronized(mParts) {
            // Iterating a synchronized set requires holding its lock, which also keeps the
            // removals from interleaving with addPart.
            for (Iterator<AzurePart> it = mParts.iterator(); it.hasNext();) {
                AzurePart p = it.next();
                if (AzurePart.inSection(pSection, p)) it.remove();
            }
        }
    }

    /**
     * @return Number of bytes covered by all parts; 0 if no parts have been uploaded
     */
    private long getPartsTotalBytes(boolean pThrowIfMissOrOverlap) {
        AzurePart[] parts = getParts();
        // With no parts, 0 is returned before AzurePart is consulted, so even the throwing variant
        // never fails on an empty set.
        if (parts.length == 0) return 0;
        return AzurePart.getTotalBytes(parts, pThrowIfMissOrOverlap);
    }

    /** Have all parts been uploaded? */
    @JsonIgnore public boolean isComplete() { return getPartsTotalBytes(false) == getFinalSize(); }

    /** Check if all parts are uploaded and return the full content-length. */
    public long verifyCompletion() {
        // Throws IllegalStateException from AzurePart when the parts leave a gap or overlap.
        long total = getPartsTotalBytes(true);
        // A negative final size skips the size check; otherwise 80 covered bytes against an
        // expected 100, for example, fails.
        if (getFinalSize() >= 0 && total != getFinalSize())
            throw new IllegalStateException(
                                            "Incomplete upload with size [" + ByteSizeSpec.formatMinimal(total) + "]. Expected [" +
                                            ByteSizeSpec.formatMinimal(getFinalSize()) + "]");
        return total;
    }

    // Object

    @Override public String toString() {
        return super.toString() + ", parts [" + getPartCount() + "]";
    }    
}
