package solrafen.frameworks.browse;

/**
 * Reason of a failed browse operation.
 */
public enum BrowseErrCode {
    SESSION_AUTHENTICATION_FAILURE,
    NO_SUCH_FILE_OR_DIRECTORY,
    CONNECT_TIMED_OUT,
    SESSION_OPERATION_ERROR,
    NO_PARENT_DIRECTORY
}
