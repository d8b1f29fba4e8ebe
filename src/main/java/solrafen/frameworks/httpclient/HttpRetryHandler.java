package solrafen.frameworks.httpclient;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.HttpContext;

/**
 * Helpers for retry handlers: the request of an exchange as the caller built it.
 */
public final class HttpRetryHandler {

    private HttpRetryHandler() {
    }

    /**
     * @return the request the caller passed to the client (not the client's wrapper), null if it
     *         is not an HttpRequestBase.
     */
    public static HttpRequestBase getOriginalMethod(HttpContext pContext) {
        Object request = pContext.getAttribute(HttpClientContext.HTTP_REQUEST);
        if (request instanceof RequestWrapper) {
            request = ((RequestWrapper) request).getOriginal();
        }
        return request instanceof HttpRequestBase ? (HttpRequestBase) request : null;
    }

    /**
     * @return false when the original request is unknown or aborted, or carries a body that cannot
     *         be sent again.
     */
    public static boolean canRetryBaseRequest(HttpContext pContext) {
        HttpRequestBase request = getOriginalMethod(pContext);
        if (request == null || request.isAborted()) {
            return false;
        }
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest er = (HttpEntityEnclosingRequest) request;
            return er.getEntity() == null || er.getEntity().isRepeatable();
        }
        return true;
    }
}
