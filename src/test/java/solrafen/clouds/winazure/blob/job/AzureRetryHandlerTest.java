/*
 * Tests the job retry handler built from AzureServiceConfig properties, and how
 * AzureErrors.isRecoverable classifies errors. handler() fixes a max count of 2, a 40 ms period, a
 * 5 ms minimum and a 100 ms cap, and varies only the policy name. server() builds a
 * StorageServerException from an error code, an HTTP status and a response body, so classification
 * can depend on any of the three. retriesAndBackoff checks the backoff for each policy and that
 * retryRequest sleeps before granting a retry; recoverableErrors checks a table of errors against
 * their expected recoverability.
 */
package solrafen.clouds.winazure.blob.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import solrafen.clouds.winazure.blob.AzureErrors;
import solrafen.clouds.winazure.blob.AzureServiceConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Random;

import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.soyatec.windowsazure.error.StorageErrorCode;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.error.StorageServerException;
import org.soyatec.windowsazure.internal.constants.HttpWebResponse;

/**
 * Job 11: the job retry handler, its backoff policies, and which errors are recoverable.
 */
public class AzureRetryHandlerTest {

    private static AzureRetryHandler handler(String pPolicy) {
        Properties p = new Properties();
        p.setProperty("solrafen.azure.job.max-retry-count", "2");
        p.setProperty("solrafen.azure.job.retry.backoff.policy", pPolicy);
        p.setProperty("solrafen.azure.job.backoff.period", "40");
        p.setProperty("solrafen.azure.job.backoff.min", "5");
        p.setProperty("solrafen.azure.job.backoff.max", "100");
        return new AzureRetryHandler(new AzureServiceConfig(p));
    }

    /**
     * The body goes into the wrapped response entity; the two 403 cases below differ only in that
     * body.
     */
    private static StorageServerException server(StorageErrorCode pCode, int pStatus, String pBody) throws Exception {
        BasicHttpResponse r = new BasicHttpResponse(HttpVersion.HTTP_1_1, pStatus, "x");
        r.setEntity(new StringEntity(pBody, StandardCharsets.UTF_8));
        return new StorageServerException(pCode, "failed", pStatus, new HttpWebResponse(r));
    }

    @Test
    public void retriesAndBackoff() throws Exception {
        StorageException busy = server(StorageErrorCode.ServiceBadResponse, 503, "");
        AzureRetryHandler linear = handler("LINEAR");
        // Under the linear policy, the backoff for attempt 1 equals the 40 ms period.
        assertEquals(40, linear.getBackoffMs(busy, 1));
        assertEquals(40, linear.getBackoffMs(new IOException(new ConnectException()), 1));
        // Recoverable, yet retried at once: a reset connection needs no backoff.
        assertEquals(0, linear.getBackoffMs(new IOException(new SocketException()), 1));
        assertEquals(0, handler("NONE").getBackoffMs(busy, 1));
        long t = System.currentTimeMillis();
        // Count 2 is within the max of 2, so the retry is granted after the 40 ms linear backoff,
        // measured here with the wall clock.
        assertTrue(linear.retryRequest(busy, 2));
        assertTrue(System.currentTimeMillis() - t >= 40);
        assertFalse("past max count", linear.retryRequest(busy, 3));
        // A 404 for a missing blob is not recoverable, so it is refused even at count 1.
        assertFalse(linear.retryRequest(server(StorageErrorCode.BlobNotFound, 404, ""), 1));

        // EXPONENTIAL, also for an unknown policy name: min + (2^n - 1) * [0.8, 1.2) period, capped.
        for (AzureRetryHandler h : new AzureRetryHandler[] {handler("EXPONENTIAL"), handler("linear")}) {
            long b = h.getBackoffMs(busy, 1);
            // For attempt 1: 5 + (2^1 - 1) * [0.8, 1.2) * 40 = 5 + [32, 48).
            assertTrue("backoff " + b, b >= 5 + 32 && b < 5 + 48);
            // For attempt 2: 5 + 3 * [32, 48) is at least 101, which is over the 100 cap, so the
            // result is exactly 100.
            assertEquals(100, h.getBackoffMs(busy, 2));
        }
        // A Random whose nextInt always returns 0 gives the low end of the jitter, 0.8. With
        // attempt 3, period 1000, minimum 5 and cap 100000, the backoff is 5 + 7 * 800 = 5605,
        // below the cap.
        assertEquals(5 + 7 * 800, AzureRetryHandler.exponentialBackoff(3, new Random() {
            @Override
            public int nextInt(int pBound) {
                return 0;
            }
        }, 1000, 5, 100000));
    }

    @Test
    public void recoverableErrors() throws Exception {
        // Server errors count as recoverable for internal errors, timeouts, a 500, and a 403 whose
        // message says the date header is too old, but not for other 403s or a 404. An IOException
        // counts only when its cause is a network exception; the same cause inside an
        // IllegalStateException does not.
        Object[][] cases = {
            {server(StorageErrorCode.ServiceInternalError, 400, ""), true},
            {server(StorageErrorCode.ServiceTimeout, 400, ""), true},
            {server(StorageErrorCode.ServiceBadResponse, 500, ""), true},
            {server(StorageErrorCode.ServiceBadResponse, 403, "<Message>Request date header too old</Message>"), true},
            {server(StorageErrorCode.ServiceBadResponse, 403, "<Message>Signature mismatch</Message>"), false},
            {server(StorageErrorCode.BlobNotFound, 404, ""), false},
            {new StorageException(new NoHttpResponseException("none")), true},
            {new IOException(new SocketTimeoutException()), true},
            {new IOException("disk"), false},
            {new IllegalStateException(new SocketTimeoutException()), false},
        };
        for (Object[] c : cases) {
            // c[1] is a boxed Boolean, so assertEquals compares it with the boxed result of
            // isRecoverable.
            assertEquals(String.valueOf(c[0]), c[1], AzureErrors.isRecoverable((Throwable) c[0]));
        }
    }
}
