package org.soyatec.windowsazure.error;

/**
 * Small replacement of the Azure SDK class, written for this project. Raised alone (no HTTP status:
 * status 0, no error code) for a transport failure, with that failure as the cause.
 */
public class StorageException extends Exception {

    private static final long serialVersionUID = 1L;

    private final StorageErrorCode mErrorCode;
    private final int mStatusCode;
    private final String mExtendedErrorInformation;

    /** The cause is left unset. */
    public StorageException(String pMessage) {
        this(null, pMessage, 0, null);
    }

    public StorageException(Throwable pCause) {
        super(pCause);
        mErrorCode = null;
        mStatusCode = 0;
        mExtendedErrorInformation = null;
    }

    protected StorageException(StorageErrorCode pErrorCode, String pMessage, int pStatusCode,
            String pExtendedErrorInformation) {
        super(pMessage);
        mErrorCode = pErrorCode;
        mStatusCode = pStatusCode;
        mExtendedErrorInformation = pExtendedErrorInformation;
    }

    /** Null when the service gave none. */
    public StorageErrorCode getErrorCode() {
        return mErrorCode;
    }

    /** The HTTP status, or 0 when no response came. */
    public int getStatusCode() {
        return mStatusCode;
    }

    /** The service's own error code (x-ms-error-code), e.g. "LeaseIdMissing"; null when none. */
    public String getExtendedErrorInformation() {
        return mExtendedErrorInformation;
    }
}
