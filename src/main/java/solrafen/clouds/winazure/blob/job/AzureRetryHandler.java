/*
 * Decides whether a failed Azure blob job runs again, and pauses before it does. retryRequest
 * refuses once the execution count passes the configured maximum and builds a log message, adding
 * storage error details only at debug level. For recoverable errors it sleeps for the delay from
 * getBackoffMs and returns true. getBackoffMs gives a delay only for errors that the HTTP or Azure
 * storage rules flag, and picks no delay, a fixed delta or exponentialBackoff by the policy read
 * from the service config in the constructor. All calls on one instance share the same Random and
 * policy fields.
 */
package solrafen.clouds.winazure.blob.job;

import solrafen.clouds.winazure.blob.AzureErrors;
import solrafen.clouds.winazure.blob.AzureServiceConfig;
import solrafen.frameworks.httpclient.HttpErrors;
import solrafen.frameworks.job.JobRetryHandler;

import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.error.StorageServerException;

/**
 * Job retry handler for Azure blob jobs. Recoverable errors are retried, after a backoff
 * computed from the configured backoff policy.
 */
public class AzureRetryHandler implements JobRetryHandler
{

    private static final Logger sLog = LoggerFactory.getLogger(AzureRetryHandler.class);

    public static final int DEFAULT_CLIENT_BACKOFF = 30 * 1000;
    public static final int DEFAULT_MAX_BACKOFF = 90 * 1000;
    public static final int DEFAULT_MIN_BACKOFF = 3 * 1000;

    enum BackoffPolicy
    {
        NONE, LINEAR, EXPONENTIAL
    }

    /**
     * A name that is not exactly an enum constant is logged and replaced by EXPONENTIAL, so the
     * policy field is never left null; catching Throwable covers both the IllegalArgumentException
     * for an unknown name and the NullPointerException for a null one.
     */
    static BackoffPolicy toBackoffPolicy(String pJobRetryBackoffPolicy)
    {
        try
        {
            return BackoffPolicy.valueOf(pJobRetryBackoffPolicy);
        }
        catch (Throwable pThrowable)
        {
            sLog.error("Invalid backoff policy: " + pJobRetryBackoffPolicy + ", using " + BackoffPolicy.EXPONENTIAL);
        }

        return BackoffPolicy.EXPONENTIAL;
    }

    /**
     * Base delay in ms: LINEAR returns it unchanged and EXPONENTIAL randomizes and scales it.
     */
    protected int mDeltaBackoffIntervalInMs = DEFAULT_CLIENT_BACKOFF;

    private final Random mRandom = new Random();
    private int mMaxBackoff = DEFAULT_MAX_BACKOFF;
    private int mMinBackoff = DEFAULT_MIN_BACKOFF;
    private BackoffPolicy mBackoffPolicy = BackoffPolicy.EXPONENTIAL;

    private final int mJobsMaxRetryCount;

    public AzureRetryHandler(AzureServiceConfig pServiceConfig)
    {
        mJobsMaxRetryCount = pServiceConfig.getJobMaxRetryCount();
        mMinBackoff = pServiceConfig.getJobRetryMinBackoff();
        mMaxBackoff = pServiceConfig.getJobRetryMaxBackoff();
        mDeltaBackoffIntervalInMs = pServiceConfig.getJobRetryBackoff();
        mBackoffPolicy = toBackoffPolicy(pServiceConfig.getJobRetryBackoffPolicy());
    }

    @Override
    public boolean retryRequest(Throwable pThrowable, int pExecCount)
    {
        // The test is strictly greater than, so with a maximum of 3 an exec count of 3 still
        // retries and 4 does not.
        if (pExecCount > mJobsMaxRetryCount)
        {
            sLog.warn("Won't retry (exec count: " + pExecCount + ") after " + pThrowable);
            return false;
        }

        String s = "-";
        if (pThrowable.getCause() != null)
        {
            s = pThrowable.getCause().getClass().getName();
        }
        String msg = "error: " + pThrowable.getClass() + ", with cause: " + s + ".";

        // Storage error details are only added when debugging
        if (sLog.isDebugEnabled() && pThrowable instanceof StorageException)
        {
            StorageException se = (StorageException) pThrowable;
            msg += "err-code: " + se.getErrorCode() + ", http-status: " + se.getStatusCode();
            if (se.getExtendedErrorInformation() != null)
            {
                msg += ", extended-info: " + se.getExtendedErrorInformation();
            }
            if (se instanceof StorageServerException)
            {
                if (((StorageServerException) se).getDetails() != null)
                {
                    msg += ", details: " + ((StorageServerException) se).getDetails();
                }
            }
        }

        if (AzureErrors.isRecoverable(pThrowable))
        {
            sLog.info("Will retry after recoverable " + msg);
            long backOffMs = getBackoffMs(pThrowable, pExecCount);
            if (backOffMs > 0)
            {
                sLog.debug("Retry backoff after recoverable: " + backOffMs);
                try
                {
                    Thread.sleep(backOffMs);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag; the method still returns true, so the retry
                    // goes ahead without the full pause.
                    Thread.currentThread().interrupt();
                }
            }
            return true;
        }

        // Not retrying...
        sLog.warn("Won't retry (exec count: " + pExecCount + ") after " + msg);
        return false;
    }

    long getBackoffMs(Throwable pThrowable, int pExecCount)
    {
        // && binds tighter than ||, so a delay applies when the HTTP rules ask for one or when a
        // StorageException is recoverable by the Azure rules; any other recoverable error is
        // retried at once.
        if (HttpErrors.mayNeedBackoff(pThrowable) || pThrowable instanceof StorageException
                && AzureErrors.isRecoverableStorageException((StorageException) pThrowable))
        {
            switch (mBackoffPolicy)
            {
            case NONE:
                return 0;
            case LINEAR:
                return mDeltaBackoffIntervalInMs;
            case EXPONENTIAL:
                return exponentialBackoff(pExecCount, mRandom, mDeltaBackoffIntervalInMs, mMinBackoff, mMaxBackoff);
            }
        }
        return 0;
    }

    /**
     * Compute exponential backoff in ms. A randomized delta, between 80% and 120% of the base delta, is scaled by
     * <code>2^retry - 1</code>, added to the minimum backoff and capped at the maximum backoff.
     */
    static long exponentialBackoff(int currentRetryCount, Random randRef, long deltaBackoffIntervalInMs,
            long resolvedMinBackoff, long resolvedMaxBackoff)
    {
        // Example with retry 2 and delta 30000: the factor is 3 and the random delta falls in
        // [24000, 36000), giving 72000 to 108000. Adding the 3000 minimum gives 75000 to 111000,
        // which the default 90000 maximum caps. At retry 0 the factor is 0, so only the minimum
        // applies.
        double incrementDelta = Math.pow(2, currentRetryCount) - 1;
        int boundedRandDelta = (int) (deltaBackoffIntervalInMs * 0.8) + randRef.nextInt(
                (int) (deltaBackoffIntervalInMs * 1.2) - (int) (deltaBackoffIntervalInMs * 0.8));
        incrementDelta *= boundedRandDelta;
        return (long) Math.min(resolvedMinBackoff + incrementDelta, resolvedMaxBackoff);
    }
}
