package solrafen.transfer.proxy.tx;

import solrafen.frameworks.transfer.TransferSection;
import solrafen.frameworks.transfer.UploadPolicy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.Map;

/**
 * One upload through the proxy: where it goes, how big it is and how it is cut.<br/>
 * Its bytes come from a local file. That file stands in for the transfer engine that feeds the
 * proxy in production; the engine hands over chunks of {@link #getChunkSize()} bytes.<br/>
 * The upload policy and part size are decided by the proxy session when the upload is prepared.
 */
public class TrapTransfer {
    private final String mId;
    private final URI mURI;
    private final File mLocalFile;
    private final long mSize;
    private final int mChunkSize;
    private final boolean mAllowResume;
    private final boolean mUploadStartChecksEnabled;
    private final boolean mDeleteBeforeUploadEnabled;
    private final TransferSection mTransferSection;
    private final Map<String, Long> mTimeStamps;
    private final Map<String, String> mMetadata;
    private UploadPolicy mUploadPolicy;
    private long mPartSize;

    /**
     * @param pId transfer id
     * @param pURI destination, <code>azu:///container/key</code>
     * @param pLocalFile the bytes to upload; the size is its length now
     * @param pChunkSize size of the chunks the transfer engine would hand over
     * @param pAllowResume resume an interrupted upload of the same destination
     * @param pUploadStartChecksEnabled check the destination before starting
     * @param pDeleteBeforeUploadEnabled delete leftovers of an earlier upload first
     * @param pTransferSection optional: the part of the file this transfer uploads
     * @param pTimeStamps optional time stamps stored with the blob
     * @param pMetadata optional metadata stored with the blob
     */
    public TrapTransfer(String pId, URI pURI, File pLocalFile, int pChunkSize, boolean pAllowResume,
                        boolean pUploadStartChecksEnabled, boolean pDeleteBeforeUploadEnabled,
                        TransferSection pTransferSection, Map<String, Long> pTimeStamps,
                        Map<String, String> pMetadata) {
        mId = pId;
        mURI = pURI;
        mLocalFile = pLocalFile;
        mSize = pLocalFile.length();
        mChunkSize = pChunkSize;
        mAllowResume = pAllowResume;
        mUploadStartChecksEnabled = pUploadStartChecksEnabled;
        mDeleteBeforeUploadEnabled = pDeleteBeforeUploadEnabled;
        mTransferSection = pTransferSection;
        mTimeStamps = pTimeStamps;
        mMetadata = pMetadata;
    }

    public String getId() {
        return mId;
    }

    public URI getURI() {
        return mURI;
    }

    /** Size of the whole file, also for a transfer in sections. */
    public long getSizeToTransfer() {
        return mSize;
    }

    public int getChunkSize() {
        return mChunkSize;
    }

    public long getPartSize() {
        return mPartSize;
    }

    public void setPartSize(long pPartSize) {
        mPartSize = pPartSize;
    }

    public UploadPolicy getUploadPolicy() {
        return mUploadPolicy;
    }

    public void setUploadPolicy(UploadPolicy pUploadPolicy) {
        mUploadPolicy = pUploadPolicy;
    }

    public boolean isAllowResume() {
        return mAllowResume;
    }

    public boolean isUploadStartChecksEnabled() {
        return mUploadStartChecksEnabled;
    }

    public boolean isDeleteBeforeUploadEnabled() {
        return mDeleteBeforeUploadEnabled;
    }

    /** @return null when the transfer is not in sections */
    public TransferSection getTransferSection() {
        return mTransferSection;
    }

    public Map<String, Long> getTimeStamps() {
        return mTimeStamps;
    }

    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    /**
     * Returns pLength bytes of the local file from pOffset. They are read into memory, as the
     * engine hands over chunks in memory, so a retried write can reset the stream.
     */
    public InputStream openStream(long pOffset, long pLength) throws IOException {
        byte[] bytes = new byte[(int) pLength];
        try( RandomAccessFile file = new RandomAccessFile( mLocalFile, "r" ) ) {
            file.seek( pOffset );
            file.readFully( bytes );
        }
        return new ByteArrayInputStream( bytes );
    }

    @Override
    public String toString() {
        return "TrapTransfer [" + mId + "] to [" + mURI + "], size [" + mSize + "], chunk-size ["
               + mChunkSize + "], part-size [" + mPartSize + "], policy [" + mUploadPolicy
               + "], resume [" + mAllowResume + "], section [" + mTransferSection + "]";
    }
}
