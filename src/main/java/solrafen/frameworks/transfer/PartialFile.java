package solrafen.frameworks.transfer;

import java.io.IOException;
import java.net.URI;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Record of an upload in progress, stored as JSON (Jackson 1) beside its target. Subclasses add
 * their own properties (getters and setters); the storage object and the initiated date are not
 * part of the JSON.
 */
public class PartialFile {
    private static final ObjectMapper sMapper = new ObjectMapper();

    /** Reads a record of the given class from its JSON bytes. */
    public static <T extends PartialFile> T fromJson(byte[] pJson, Class<T> pClass) throws IOException {
        return sMapper.readValue(pJson, pClass);
    }

    @JsonProperty("targetPath")
    private URI mTargetPath;
    @JsonProperty("partialPath")
    private URI mPartialPath;
    @JsonProperty("finalSize")
    private long mFinalSize;
    @JsonProperty("partSize")
    private long mPartSize;
    @JsonProperty("transferUniqueId")
    private String mTransferUniqueId;
    @JsonProperty("transferId")
    private String mTransferId;
    private long mInitiatedDate;
    private Object mStorageObject;

    /** For the JSON reader. */
    protected PartialFile() {
    }

    /**
     * @param pTarget Path of the target object.
     * @param pFinalSize Size of the complete target; negative when unknown.
     * @param pPartSize Size of the parts.
     * @param pPartialPath Path of this record.
     * @param pTransferUniqueId Id shared by the sections of one transfer; null when not in sections.
     * @param pTransferId Id of the transfer.
     */
    public PartialFile(URI pTarget, long pFinalSize, long pPartSize, URI pPartialPath, String pTransferUniqueId,
            String pTransferId) {
        mTargetPath = pTarget;
        mFinalSize = pFinalSize;
        mPartSize = pPartSize;
        mPartialPath = pPartialPath;
        mTransferUniqueId = pTransferUniqueId;
        mTransferId = pTransferId;
        mInitiatedDate = System.currentTimeMillis();
    }

    public byte[] toJsonBytes() throws IOException {
        return sMapper.writeValueAsBytes(this);
    }

    @JsonIgnore
    public void setInitiatedDate(long pInitiatedDate) {
        mInitiatedDate = pInitiatedDate;
    }

    public void setTransferId(String pTransferId) {
        mTransferId = pTransferId;
    }

    /** The stored object of this record, as the storage gives it. */
    @JsonIgnore
    public Object getStorageObject() {
        return mStorageObject;
    }

    @JsonIgnore
    public void setStorageObject(Object pStorageObject) {
        mStorageObject = pStorageObject;
    }

    public URI getTargetPath() {
        return mTargetPath;
    }

    public URI getPartialPath() {
        return mPartialPath;
    }

    /** @return Size of the complete target; negative when unknown. */
    public long getFinalSize() {
        return mFinalSize;
    }

    public long getPartSize() {
        return mPartSize;
    }

    public String getTransferUniqueId() {
        return mTransferUniqueId;
    }

    public void setTransferUniqueId(String pTransferUniqueId) {
        mTransferUniqueId = pTransferUniqueId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + mTargetPath + "], partial [" + mPartialPath + "], final-size ["
                + mFinalSize + "], part-size [" + mPartSize + "], transfer-id [" + mTransferId + "], unique-id ["
                + mTransferUniqueId + "], initiated [" + mInitiatedDate + "]";
    }
}
