package solrafen.transfer.proxy;

/**
 * Why the proxy refused a request; carried by an InvalidRequestException.
 */
public enum TrapError {
    /** The remote session could not be created or connected (this includes an unknown scheme). */
    SESSION_INIT_FAILURE,
    /** A directory already exists at the upload path. */
    PATH_ALREADY_EXISTS
}
