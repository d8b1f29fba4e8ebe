/*
 * Pairs a checked exception with a BrowseErrCode so callers can branch on getBrowseErrCode, as
 * fileExists does when it treats NO_SUCH_FILE_OR_DIRECTORY as a missing file.
 */
package solrafen.frameworks.browse;

/**
 * Failure of a browse operation, with its reason.
 */
public class BrowseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Set once by either constructor and never changed afterwards.
     */
    private final BrowseErrCode mErrCode;

    public BrowseException(BrowseErrCode pErrCode, String pMessage, Throwable pCause) {
        super(pMessage, pCause);
        mErrCode = pErrCode;
    }

    public BrowseException(BrowseErrCode pErrCode, String pMessage) {
        super(pMessage);
        mErrCode = pErrCode;
    }

    public BrowseErrCode getBrowseErrCode() {
        return mErrCode;
    }
}
