/*
 * Drives the HTTP-client retry handler directly, with a hand-built context whose HTTP_REQUEST
 * attribute names the request to retry. The handler gets a max count of 2 and a callback that
 * records each request passed to it, so the test can check that a granted retry re-authorizes
 * exactly that request. Refusals are checked for the error type, the execution count, shutdown,
 * and a body that cannot be sent again.
 */
package solrafen.clouds.winazure.blob.azure4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import solrafen.frameworks.io.progress.UnrecoverableIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

/**
 * Job 11: the HTTP retry handler re-authorizes a request before it is retried, and refuses what
 * must not be retried.
 */
public class AzureRetryHandlerTest {

    @Test
    public void reauthorizesBeforeRetry() {
        List<HttpUriRequest> authorized = new ArrayList<>();
        // The lambda stands in for the authorizer and only collects the requests it receives.
        AzureRetryHandler h = new AzureRetryHandler(2, (pRequest, pContext) -> authorized.add(pRequest));
        HttpGet get = new HttpGet("http://host/c/b");
        HttpContext ctx = new BasicHttpContext();
        // The handler takes the request to re-authorize from this attribute; the PUT case later
        // replaces it.
        ctx.setAttribute(HttpClientContext.HTTP_REQUEST, get);

        // Count 1 is within the max of 2, and a missing response is retried, so the GET is
        // authorized once.
        assertTrue(h.retryRequest(new NoHttpResponseException("x"), 1, ctx));
        assertEquals(List.of(get), authorized);

        IOException[] refused = {new UnrecoverableIOException("cancel"), new ConnectException()};
        for (IOException e : refused) {
            assertFalse(e.toString(), h.retryRequest(e, 1, ctx));
        }
        // Count 3 exceeds the max of 2.
        assertFalse("past max count", h.retryRequest(new NoHttpResponseException("x"), 3, ctx));
        h.shutdown();
        // The same call that was granted before shutdown is refused afterwards.
        assertFalse("shut down", h.retryRequest(new NoHttpResponseException("x"), 1, ctx));

        // A body that cannot be sent again.
        HttpPut put = new HttpPut("http://host/c/b");
        // An InputStreamEntity over a stream is not repeatable, so its bytes cannot be resent.
        put.setEntity(new InputStreamEntity(new ByteArrayInputStream(new byte[1])));
        ctx.setAttribute(HttpClientContext.HTTP_REQUEST, put);
        assertFalse("one-shot body", new AzureRetryHandler(2, null).retryRequest(new NoHttpResponseException("x"), 1, ctx));
        // The list still holds only the first GET, so none of the refused calls reached the
        // authorizer.
        assertEquals(1, authorized.size());
    }
}
