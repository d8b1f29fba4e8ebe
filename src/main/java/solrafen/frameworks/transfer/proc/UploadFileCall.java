package solrafen.frameworks.transfer.proc;

import solrafen.clouds.storage.Connector;
import solrafen.frameworks.job.ErrorTranslator;

import java.net.URI;

/**
 * Upload of a whole file in one put.
 *
 * @param <R> Type of the storage's object.
 * @param <E> Type of the storage's errors.
 */
public abstract class UploadFileCall<R, E extends Exception> extends UploadCall {
    private final URI mUri;

    /** pTranslator is not used: the call's errors are thrown as they are. */
    public UploadFileCall(Connector pConnector, ErrorTranslator pTranslator, URI pDestURI, long pSize) {
        super(pConnector, pSize);
        mUri = pDestURI;
    }

    /** @return The destination. */
    protected URI getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [" + mUri + ", " + getSize() + " bytes]";
    }
}
