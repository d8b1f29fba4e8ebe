package org.soyatec.windowsazure.blob.internal;

/**
 * Small replacement of the Azure SDK class, written for this project. This replacement makes one
 * attempt per call and never retries by itself, so the only policy is noRetry().
 */
public final class RetryPolicies {

    private static final RetryPolicies NO_RETRY = new RetryPolicies();

    private RetryPolicies() {
    }

    public static RetryPolicies noRetry() {
        return NO_RETRY;
    }
}
