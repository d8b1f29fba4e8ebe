/*
 * Builds Apache HttpClient instances from an HttpClientConfig and traces every exchange. A request
 * interceptor stamps the start time and registers the caller's request with the thread's
 * HttpLocalContext, so that cancelling the job can abort it. A response interceptor stamps the end
 * time and reports the exchange to the TxListener. The overridden execute stamps the end time on a
 * thrown failure, reports it, and rethrows it. All the stamps go into the one HttpContext of the
 * call, which the listener then reads.
 */
package solrafen.frameworks.httpclient;

import solrafen.frameworks.httpclient.tx.TxListener;

import java.io.IOException;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the HTTP clients of the storage sessions.
 */
public class HttpClientFactory implements AsHttpCtxConstants {

    /**
     * Read on each createHttpClient call, so later changes to the config affect only clients built
     * afterwards.
     */
    private final HttpClientConfig mConfig;

    public HttpClientFactory(HttpClientConfig pConfig) {
        mConfig = pConfig;
    }

    /**
     * Builds a DefaultHttpClient on a pooling connection manager, with the timeouts and user agent
     * of the config. Each request gets its start and end times in its HttpContext and is recorded
     * in the thread's {@link HttpLocalContext} (if any); each response, and each failure of an
     * execute call, goes to pTxListener (if not null).
     *
     * @param pCredentials may be null.
     */
    public HttpClient createHttpClient(HttpRequestRetryHandler pRetryHandler, CredentialsProvider pCredentials,
            final TxListener pTxListener) {
        // Each client gets its own pool. The total and per-route limits are equal, so one host can
        // use the whole pool: with the default of 50, up to 50 requests to a single host run at
        // once.
        PoolingClientConnectionManager manager = new PoolingClientConnectionManager();
        manager.setMaxTotal(mConfig.getMaxConnections());
        manager.setDefaultMaxPerRoute(mConfig.getMaxConnections());

        DefaultHttpClient client = new DefaultHttpClient(manager) {
            @Override
            public CloseableHttpResponse execute(HttpUriRequest pRequest, HttpContext pContext) throws IOException {
                // A context is created when the caller gives none, so the failure path below has a
                // place for the end time. The listener also receives the same context the
                // interceptors filled.
                HttpContext context = pContext != null ? pContext : new BasicHttpContext();
                try {
                    return super.execute(pRequest, context);
                } catch (IOException | RuntimeException e) {
                    context.setAttribute(HTTP_CTX_END_TIME, System.currentTimeMillis());
                    if (pTxListener != null) {
                        pTxListener.txError(context, pRequest, e);
                    }
                    throw e;
                }
            }
        };
        HttpParams params = client.getParams();
        // Both values are in milliseconds; a value of 0 disables that timeout in HttpClient.
        HttpConnectionParams.setConnectionTimeout(params, mConfig.getConnectTimeoutMs());
        HttpConnectionParams.setSoTimeout(params, mConfig.getSocketTimeoutMs());
        if (mConfig.hasUserAgent()) {
            HttpProtocolParams.setUserAgent(params, mConfig.getUserAgent());
        }
        client.setHttpRequestRetryHandler(pRetryHandler);
        if (pCredentials != null) {
            client.setCredentialsProvider(pCredentials);
        }
        client.addRequestInterceptor((pRequest, pContext) -> {
            pContext.setAttribute(HTTP_CTX_START_TIME, System.currentTimeMillis());
            HttpLocalContext local = HttpThreadLocal.get();
            // The caller's own HttpRequestBase is registered, not the client's wrapper, because
            // the job aborts the object it can reach. When there is no such request, nothing is
            // registered. setHttpRequest aborts the request at once if the job was already
            // aborted.
            HttpRequestBase original = HttpRetryHandler.getOriginalMethod(pContext);
            if (local != null && original != null) {
                local.setHttpRequest(original, pContext);
            }
        });
        client.addResponseInterceptor((pResponse, pContext) -> {
            // This runs once the response head has arrived, before the caller reads the body, so
            // the measured time does not include reading the body.
            pContext.setAttribute(HTTP_CTX_END_TIME, System.currentTimeMillis());
            if (pTxListener != null) {
                // The request passed may be null when the caller's request is not an
                // HttpRequestBase; TxLog then skips the line.
                pTxListener.txResponse(pContext, HttpRetryHandler.getOriginalMethod(pContext), pResponse);
            }
        });
        return client;
    }
}
