package solrafen.transfer.proxy.tx;

import solrafen.transfer.proxy.TrapError;

/**
 * A request the proxy refuses, with the reason as a {@link TrapError}.
 */
public class InvalidRequestException extends Exception {
    private static final long serialVersionUID = 1L;

    private final TrapError mError;

    public InvalidRequestException(TrapError pError, String pMessage) {
        this( pError, pMessage, null );
    }

    public InvalidRequestException(TrapError pError, String pMessage, Throwable pCause) {
        super( pMessage, pCause );
        mError = pError;
    }

    public TrapError getError() {
        return mError;
    }
}
