package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.UploadResume;

/**
 * Upload of one part of a multipart upload.
 *
 * @param <R> Type of the storage's object.
 * @param <E> Type of the storage's errors.
 */
public abstract class UploadPartCall<R, E extends Exception> extends UploadCall {
    private final UploadResume<?> mUpload;
    private final int mPartIndex;

    /** pTranslator is not used: the call's errors are thrown as they are. */
    public UploadPartCall(Connector pConnector, ErrorTranslator pTranslator, UploadResume<?> pUpload, int pPartIndex,
            long pSize) {
        super(pConnector, pSize);
        mUpload = pUpload;
        mPartIndex = pPartIndex;
    }

    /** @return The started upload the part belongs to. */
    protected UploadResume<?> getUpload() {
        return mUpload;
    }

    protected int getPartIndex() {
        return mPartIndex;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + getSize() + " bytes]";
    }
}
