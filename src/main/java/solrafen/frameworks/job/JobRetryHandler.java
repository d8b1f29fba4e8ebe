package solrafen.frameworks.job;

/**
 * Decides whether a failed job (or task) runs again.
 */
public interface JobRetryHandler {

    /**
     * @param pError The error of the last run.
     * @param pExecCount How many times it has run so far (1 after the first failure).
     * @return true to run it again.
     */
    boolean retryRequest(Throwable pError, int pExecCount);
}
