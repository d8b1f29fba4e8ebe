/*
 * Tracks the state of a multipart upload to an Azure blob: the target, its metadata, the
 * AzurePartialFile that holds the uploaded parts, and the lowest contiguous byte (LCB) together
 * with the index of the last part below it. Construction turns uncommitted blocks into parts, or
 * falls back to an LCB stored in the metadata, through findLowestContiguousByte. That method sorts
 * the parts, walks the gap-free run from the expected start, rounds the LCB down to a
 * transfer-chunk boundary and writes it back into the metadata. Later calls such as updateLcb and
 * updateContentLength rerun that search or verify completion, and updateContentLength replaces the
 * LCB metadata entry with the content length.
 */
package solrafen.clouds.winazure.blob.model;

import solrafen.clouds.winazure.blob.AzureConstants;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadResume;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.blob.IBlob;
import org.soyatec.windowsazure.blob.IBlock;
import org.soyatec.windowsazure.blob.IBlockBlob;

/** Keep track of in-flight parts and lowest contiguous byte. */
public class MultipartUpload implements UploadResume<AzurePart> {
    private static final Logger sLog = LoggerFactory.getLogger(MultipartUpload.class);

    // props

    private final String mTransferId;
    private final String mBucketName;
    private final String mObjectKey;
    /**
     * Not final because findLowestContiguousByte creates a map when none was given.
     */
    private Map<String, Object> mMetadata;
    private final AzurePartialFile mPartialFile;
    /** the object might not exist yet */
    private volatile IBlob mTargetBlob;
    /**
     * Chunk size that the LCB is rounded down to; 0 or less disables rounding.
     */
    private final int mTransferChunkSize;
    private volatile long mLowestContiguousByte = 0;
    /** id of last part with contiguous dest-offset */
    private volatile long mLowestId;

    // ctor

    /** Create new transfer or resume existing. */
    public MultipartUpload(String pTransferId, String pContainer, String pDestination,
                           Map<String, Object> pMetadata,
                           List<IBlock> pUncommitted, int pTransferChunkSize, boolean pIsBlock) {
        this(pTransferId,
             pContainer,
             pDestination,
             pMetadata,
             pUncommitted,
             pTransferChunkSize,
             AzurePartialFile.createPartialFile(URI.create("azu:///"
                                                           + pContainer + "/" + pDestination),
                                                pIsBlock, AzureConstants.AS_BROWSE_PARTIAL_EXT_DEF, -1, -1, ""));
    }

    // ctor

    /** Create new transfer or resume existing. */
    public MultipartUpload(String pTransferId, String pContainer, String pDestination,
                           Map<String, Object> pMetadata,
                           List<IBlock> pUncommitted, int pTransferChunkSize,
                           AzurePartialFile pPartialFile
                           ) {
        mTransferId = pTransferId;
        mBucketName = pContainer;
        mObjectKey = pDestination;
        mMetadata = pMetadata;
        mTransferChunkSize = pTransferChunkSize;
        // The partial file and chunk size must be set before initParts, because the LCB search
        // reads the final size, the part size and the chunk size.
        if (pPartialFile == null) throw new IllegalArgumentException("Null partial file not allowed.");
        mPartialFile = pPartialFile;
        initParts(pUncommitted);
    }

    protected void initParts(List<IBlock> pUncommitted) {
        // Only the parts returned by the search, the gap-free run up to the LCB, are kept in the
        // partial file; with no uncommitted blocks the list is empty and the LCB comes from the
        // metadata.
        mPartialFile.setParts(findLowestContiguousByte(pUncommitted == null ? null :
                                                          AzurePart.withBlocks(pUncommitted)));
    }

    // get

    public AzurePartialFile getPartialFile() {
        return mPartialFile;
    }

    /* @return Maximum size of this part. */
    int getTransferChunkSize() { return mTransferChunkSize; }

    /** @return Path of the target object */
    public String getPath() {
        return "/" + mBucketName + "/" + mObjectKey;
    }

    private boolean isBlockApi() {
        // An upload counts as block-based if the known target blob is a block blob or the partial
        // file was created for the block API; a null mTargetBlob fails the instanceof test.
        return mTargetBlob instanceof IBlockBlob ||
            getPartialFile().isBlockApi();
    }
    
    List<AzurePart> findLowestContiguousByte(AzurePart[] pParts) {
        return findLowestContiguousByte(pParts, null);
    }
    
    List<AzurePart> findLowestContiguousByte(AzurePart[] pParts, TransferSection pSection) {
        if (sLog.isDebugEnabled())
            sLog.debug("findLowestContiguousByte for " + this + " with [" +
                       (pParts == null ? "no" : pParts.length) + "] parts and section [" + pSection + "], current lcb [" +
                       mLowestContiguousByte + "], partial file [" + mPartialFile + "]");
        if (pParts != null) if (sLog.isTraceEnabled())
            sLog.trace("Actual parts: " + Arrays.toString(pParts));
        List<AzurePart> result = new ArrayList<AzurePart>(pParts == null ? 0 : pParts.length);
        boolean blockApi = isBlockApi();
        // Block uploads always search from offset 0, while other uploads continue from the LCB
        // already recorded.
        long firstExpectedOffset = blockApi? 0 : mLowestContiguousByte;
        if (pParts != null) {
            long lowestByte = 0;
            long lowestId = 0;
            long lowest4Chunk = 0;
            int lowest4ChunkCount = 0;
            // Sorting reorders the caller's array in place.
            Arrays.sort(pParts, AzurePart.BY_OFFSET);
            int k = 0;
            // For a section other than the first, the search starts at the section start and the
            // LCB cannot fall below it; every part before that start is kept in the result
            // untouched, and k becomes the index of the first part at or past it.
            if (pSection != null && !pSection.isFirst()) {
                firstExpectedOffset = pSection.getStartOffset();
                lowest4Chunk = pSection.getStartOffset();
                k = pParts.length;
                for (int i = 0; i < pParts.length; i++) {
                    AzurePart p = pParts[i];
                    if (p.getDestOffset() >= pSection.getStartOffset()) {
                        k = i;
                        break;
                    }
                    result.add(p);
                }
                lowest4ChunkCount = result.size();
            }
            for (int i = k; i < pParts.length; i++) {
                AzurePart part = pParts[i];
                // If the first candidate does not start at the expected offset, no part is
                // accepted and the LCB stays at 0 or at the section start.
                if (i == k && part.getDestOffset() != firstExpectedOffset) break;
                if (i > k) {
                    AzurePart p0 = pParts[i - 1];
                    // With a section, the run also ends at the first part that reaches beyond it.
                    if (pSection != null && !AzurePart.inSection(pSection, part)) break;
                    // Each part must begin exactly where the previous one ends; parts at 0 with
                    // size 4 and at 8 with size 4 stop the run after the first.
                    if (part.getDestOffset() != p0.getDestOffset() + p0.getSize()) {
                        sLog.info("bucket: " + getBucketName() + 
                                  ", key: " + getObjectKey() + 
                                  ": missing part at offset [" + (p0.getDestOffset() + p0.getSize()) + 
                                  "] next dest offset [" + part.getDestOffset() + "] total parts [" + pParts.length +"]" +
                                  ". Using lowest byte ["+ lowestByte + "]");
                        break;
                    }                    
                }
                result.add(part);
                // lowestId is an array index, so in the section case it also counts the parts kept
                // from before the section; lowestByte sums sizes from k and is used only in log
                // messages.
                lowestId = i;
                lowestByte += part.getSize();
                // The LCB only advances to ends that fall on a transfer-chunk boundary or on the
                // end of the file. A chunk size of 0 or less treats every part end as a boundary.
                // Example: with chunk 8 and parts [0,4), [4,8), [8,12) of a larger file, the LCB is
                // 8 while the contiguous bytes reach 12.
                if (mTransferChunkSize <= 0 || (part.getDestOffset() + part.getSize()) % mTransferChunkSize == 0
                    || part.getDestOffset() + part.getSize() == mPartialFile.getFinalSize()) {
                    lowest4Chunk = part.getDestOffset() + part.getSize();
                    lowest4ChunkCount = result.size();
                } 
            }
            // Both fields are overwritten whenever parts were given, even when the run was empty,
            // in which case lowestId is 0.
            mLowestContiguousByte = lowest4Chunk;
            mLowestId = lowestId;
            // Parts past the last chunk boundary are dropped, so the returned run ends at the LCB.
            if (lowest4ChunkCount < result.size()) {
                sLog.info("Truncating lowest byte to match transfer chunk boundary - real lowest byte: " + lowestByte + ", lowestContiguousByte: " + mLowestContiguousByte);
                List<AzurePart> tmp = new ArrayList<AzurePart>(pParts.length);
                tmp.addAll(result.subList(0, lowest4ChunkCount));
                result = tmp;
            }
            // From the section start on, parts outside the section are appended again so that other
            // sections' parts are not lost.
            if (pSection != null) for (int i = k; i < pParts.length; i++) {
                if (!AzurePart.inSection(pSection, pParts[i]))
                    result.add(pParts[i]);
            }
        } else {
            String lcb = null;
            // Without parts, the LCB comes from the metadata entry written by an earlier search,
            // if there is one.
            if (mMetadata != null) {
                lcb = (String)mMetadata.get(AzureConstants.AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY);
            }
            if (lcb != null) {
                try {
                    long lowestByte = Long.parseLong(lcb);
                    // The stored value is rounded down to a chunk multiple; 100 with chunk 32
                    // gives 96.
                    mLowestContiguousByte =
                        mTransferChunkSize > 0 ? lowestByte / mTransferChunkSize * mTransferChunkSize :
                        lowestByte;
                } catch (Exception e) {
                    // An unparsable value only logs a warning and leaves the current LCB.
                    sLog.warn("Couldn't parse: " + lcb, e);
                }
            }
            if (mPartialFile.getPartSize() > 0) {
                // LCB 96 with part size 32 gives 3, decremented to 2, the index of the part
                // covering bytes 64 to 95; a non-positive part size leaves the id unchanged.
                mLowestId = mLowestContiguousByte / mPartialFile.getPartSize();
                if (mLowestId > 0) mLowestId--;   
            }
        }
        // The map is created here, so the LCB can always be recorded and later read by
        // updateContentLength.
        if (mMetadata == null) mMetadata = new HashMap<String, Object>();
        if (sLog.isTraceEnabled())
            sLog.trace("Computed LCB is now ["+ mLowestContiguousByte + "]" +
                       " lowest-id [" + mLowestId + "]");
        // The LCB is stored as a decimal string, the form that the null-parts branch parses back.
        mMetadata.put(AzureConstants.AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY, String.valueOf(mLowestContiguousByte));
        return result;
    }

    public IBlob getTargetBlob() {
        return mTargetBlob;
    }

    public void setTargetBlob(IBlob pTargetBlob) {
        this.mTargetBlob = pTargetBlob;
    }

    public String getTransferId() {
        return mTransferId;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getObjectKey() {
        return mObjectKey;
    }

    public Map<String, Object> getMetadata() { return mMetadata; }

    @Override public AzurePart[] getParts() { return mPartialFile.getParts(); }

    /** Recalculate LCB. */
    public void updateLcb() {
        // Dispatches to a subclass override if there is one, so BySection limits the search to its
        // section; the returned list is discarded and the stored parts are left unchanged.
        findLowestContiguousByte(getParts());
    }

    /** Add part to set of uploaded parts. */
    public void addPart(AzurePart pPart) { mPartialFile.addPart(pPart); }

    /** @return Id of the highest id of all uploaded block without a gap. */
    public long getLastPartId() { return mLowestId; }

    void setLastPartId(long pLastPartId) {
        if (sLog.isTraceEnabled()) sLog.trace("setLastPartId to [" + pLastPartId + "]");
        mLowestId = pLastPartId;
    }

    /** @return Id where next block upload will continue without a gap. */
    public int getLowestPartId() {
        // The long id is narrowed to int before 1 is added.
        return (int)getLastPartId() + 1;
    }

    /** Offset following the sum of all block sizes as long as no gap exists. */
    public long getLowestContiguousByte() {
        return mLowestContiguousByte;
    }

    void setLowestContiguousByte(long pLowestContiguousByte) {
        mLowestContiguousByte = pLowestContiguousByte;
    }

    // Object

    @Override public String toString() {
        return getClass().getSimpleName() + " [" + mBucketName + ", " + mObjectKey + "]" +
            ", transfer-id [" + mTransferId + "]" +
            ", lcb [" + mLowestContiguousByte + "]" +
            ", parts [" + mPartialFile.getPartCount() + "]" +
            ", chunk-size [" + mTransferChunkSize + "]" +
            ", lowest-part-id [" + getLowestPartId() + "]" +
            ", meta-data [" + mMetadata + "]"
            ;
    }

    void updateContentLength(TransferSection pSection) {
        // calculate total size of uploaded parts for block api and sections
        if (isBlockApi() || pSection != null) {
            long finalSize = getPartialFile().verifyCompletion();
            setLowestContiguousByte(finalSize);
        } else {
            AzurePart[] parts = getParts();
            findLowestContiguousByte(parts.length == 0 ? null : parts, null);
        }
        // The final length replaces the LCB entry; the map already exists because the LCB search
        // ran during construction.
        mMetadata.put(AzureConstants.AS_META_CONTENT_LENGTH, getLowestContiguousByte());
        mMetadata.remove(AzureConstants.AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY);
    }

    public void updateContentLength() {
        // Without a section, only block uploads are checked for completion.
        updateContentLength(null);
    }
}
