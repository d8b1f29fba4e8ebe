/*
 * Runs Azure blob REST calls through an Apache HttpClient built by HttpClientFactory instead of
 * the base class's own transport. The base retry policy is switched off, so retries are left to
 * the AzureRetryHandler given to the client. connect must run before any request, because
 * performRequest uses mHttpClient directly. disconnect shuts down the transaction listener, then
 * the retry handler, then the connection manager, and does so only once. Each request goes through
 * performRequest: it gets a fresh context, its request line is logged with any sig value masked,
 * and it is executed; a failure is logged, stored on the thread-local HttpLocalContext, and may be
 * rewrapped when the job context was aborted.
 */
package solrafen.clouds.winazure.blob.azure4j;

import solrafen.clouds.winazure.blob.AzureConstants;
import solrafen.clouds.winazure.blob.AzureServiceConfig;
import solrafen.frameworks.httpclient.AsHttpCtxConstants;
import solrafen.frameworks.httpclient.HttpClientFactory;
import solrafen.frameworks.httpclient.HttpLocalContext;
import solrafen.frameworks.httpclient.HttpThreadLocal;
import solrafen.frameworks.httpclient.tx.TxListener;
import solrafen.frameworks.remote.QueryOptions;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URI;
import java.security.Security;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.authenticate.Base64;
import org.soyatec.windowsazure.authenticate.SharedKeyCredentials;
import org.soyatec.windowsazure.authenticate.SharedKeyCredentialsWrapper;
import org.soyatec.windowsazure.blob.IPageRange;
import org.soyatec.windowsazure.blob.internal.BlobStorageRest;
import org.soyatec.windowsazure.blob.internal.RetryPolicies;
import org.soyatec.windowsazure.blob.internal.SharedAccessUrl;
import org.soyatec.windowsazure.blob.io.BlobStream;
import org.soyatec.windowsazure.internal.constants.HttpWebResponse;

/**
 * Implementation of BlobStorageRest to leverage different http client, different error handling
 * strategies, track connnections etc.
 */
public class AsBlobStorageRest extends BlobStorageRest implements AsHttpCtxConstants, AzureRequestAuthorizer {

    private static final Logger sLog = LoggerFactory.getLogger(AsBlobStorageRest.class);

    /**
     * Never null after construction, because a null config passed to the constructor is replaced
     * by a default one.
     */
    protected final AzureServiceConfig mAzureConfig;
    protected final CredentialsProvider mCredentialsProvider;
    /**
     * Stays null until connect; shutdown and isConnected both treat null as never connected.
     */
    protected HttpClient mHttpClient = null;
    /**
     * Set once by shutdown and never reset; request execution, error logging and size reporting
     * all check it.
     */
    private volatile boolean mShutDown = false;
    /**
     * May be null; shutdown and the HTTP client factory receive it as given.
     */
    private final TxListener mTxRecorder;

    /**
     * Accepts exactly one of a shared key or a pre-signed string, and throws if both or neither
     * are given. A shared key is Base64-decoded and read as UTF-8 text; if that text parses as a
     * query string carrying the SAS signature property, it is used as the signed string instead. A
     * parse failure is only traced, and the input stays a shared key. A key yields
     * SharedKeyCredentials, while a signed string yields a wrapper around a SharedAccessUrl for
     * the account.
     */
    public static SharedKeyCredentials createCredentials(String pAccountName, String pSharedKey,
            String pSignedString) {
        if (pSharedKey == null && pSignedString == null) {
            throw new IllegalArgumentException("Shared key and signed string cannot be both null.");
        }
        if (pSharedKey != null && pSignedString != null) {
            throw new IllegalArgumentException("Shared key and signed string cannot be both used.");
        }
        if (pSharedKey != null) {
            byte[] key = Base64.decode(pSharedKey);
            // A null result from Base64.decode means the key could not be decoded.
            if (key == null) {
                throw new IllegalArgumentException("An Invalid key was provided.");
            }
            String sig = null;
            try {
                sig = new String(key, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException("UTF-8: required encoding");
            }
            try {
                Properties props = QueryOptions.withRawQuery(sig);
                if (props.getProperty(AzureConstants.SAS_SIGNED_SIGNATURE_PROP) != null) {
                    pSharedKey = null;
                    pSignedString = sig;
                }
            } catch (Exception e) {
                if (sLog.isTraceEnabled()) {
                    sLog.trace("Error parsing signature or key: " + e, e);
                }
            }
        }
        // The trace names only which kind of credential is in use; the key itself is replaced by a
        // fixed placeholder.
        if (sLog.isTraceEnabled()) {
            sLog.trace(new StringBuilder().append("Using [").append((pSharedKey != null ? "key" : "sas"))
                    .append("]")
                    .append(", account [").append(pAccountName)
                    .append("]")
                    .append(", key [").append("xx").append("]").toString());
        }
        return ((pSharedKey != null) ? new SharedKeyCredentials(pAccountName, pSharedKey)
                : new SharedKeyCredentialsWrapper(null,
                        new SharedAccessUrl(pAccountName, pSignedString)));
    }

    /**
     * Builds SharedKeyCredentials straight from the Base64 key, so the SAS detection done in
     * createCredentials does not happen on this path.
     */
    public AsBlobStorageRest(AzureServiceConfig pProperties, URI pBaseUri, boolean pUsePathStyleUris,
            String pAccountName, String pBase64Key, TxListener pTxRecorder) {
        this(pProperties, pBaseUri, pUsePathStyleUris, pAccountName, new SharedKeyCredentials(pAccountName, pBase64Key), pTxRecorder);
    }
    
    public AsBlobStorageRest(AzureServiceConfig pProperties, URI pBaseUri, boolean pUsePathStyleUris,
            String pAccountName, SharedKeyCredentials pCredentials, TxListener pTxRecorder) {
        super(pBaseUri, pUsePathStyleUris, pAccountName, pCredentials);

        if (pProperties == null) {
            pProperties = new AzureServiceConfig(null);
        }
        mAzureConfig = pProperties;
        mCredentialsProvider = null;
        // Disabling the base class's retry policy leaves retries entirely to the AzureRetryHandler
        // built in initHttpConnection.
        setRetryPolicy(RetryPolicies.noRetry());
        mTxRecorder = pTxRecorder;
        // networkaddress.cache.ttl of 0 stops the JVM from caching successful DNS lookups; this is
        // a process-wide security property, not a per-instance setting.
        Security.setProperty("networkaddress.cache.ttl", "0");

        // Must run after super so that getCredentials returns the credentials just passed in.
        ensureHttpNoDebugWithSignature(getCredentials());
        
    }
    

    /**
     * Only SAS credentials (SharedKeyCredentialsWrapper) trigger this, so HTTP wire, header and
     * connection debug logs cannot print signed URLs. Shared-key credentials leave logging as it
     * is.
     */
    private static void ensureHttpNoDebugWithSignature(SharedKeyCredentials pCredentials) {
        if (pCredentials instanceof SharedKeyCredentialsWrapper) {
            Log[] loggers = {
                LogFactory.getLog("org.apache.http.wire"),
                LogFactory.getLog("org.apache.http.headers"),
                LogFactory.getLog("org.apache.http.impl.conn.DefaultClientConnection")
            };
            for (Log log : loggers) {
                ensureHttpNoDebug(log);
            }
        }
    }
    
    /**
     * Does nothing when debug is off. Otherwise it reads the commons-logging adapter's private
     * logger field by reflection and sets the underlying logback logger to INFO. Any other logging
     * backend makes this throw IllegalStateException, which then fails the constructor.
     */
    private static void ensureHttpNoDebug(Log pLogger) {
        if (!pLogger.isDebugEnabled()) {
            return;
        }
        Class<?> clzz = pLogger.getClass();
        try {
            Field flogger = clzz.getDeclaredField("logger");
            flogger.setAccessible(true);
            ch.qos.logback.classic.Logger chLogger = (ch.qos.logback.classic.Logger)flogger.get(pLogger);
            chLogger.setLevel(Level.INFO);
        } catch (Exception e) {
            throw new IllegalStateException("Expecting 'logback' logger for http logs (actual class: " + clzz + ").", e);
        }
    }

    /**
     * Assigns a freshly built client each time it is called. mShutDown is not cleared, so after
     * disconnect isConnected keeps returning false even if connect is called again.
     */
    public void connect() {
        mHttpClient = initHttpConnection();
    }

    public void disconnect() {
        shutdown();
    }

    public boolean isConnected() {
        return (mHttpClient != null) && !mShutDown;
    }

    /**
     * Does nothing if the object was never connected or is already shut down. The cast relies on
     * the client being an AbstractHttpClient whose retry handler is the AzureRetryHandler passed
     * in initHttpConnection; otherwise it throws ClassCastException.
     */
    protected void shutdown() {
        if (mShutDown) {
            return;
        }
        if (mHttpClient == null) {
            return;
        }
        mShutDown = true;
        if (mTxRecorder != null) {
            mTxRecorder.shutDown();
        }

        // Shutdown retry handler (to cancel requests waiting for retries..)
        AzureRetryHandler rh = (AzureRetryHandler) ((AbstractHttpClient) mHttpClient).getHttpRequestRetryHandler();
        // Stopping the retry handler before the connection manager makes in-flight requests refuse
        // further retries instead of retrying against a pool that is closing.
        rh.shutdown();

        // Connection manager
        ClientConnectionManager manager = mHttpClient.getConnectionManager();
        manager.shutdown();
    }

    /**
     * The retry count comes from the HTTP config's getRetryMax. Passing this object as the
     * authorizer makes every retry call authorizeHttpRequest.
     */
    protected HttpClient initHttpConnection() {
        HttpClientFactory hcf = new HttpClientFactory(mAzureConfig.getHttpConfig());
        return hcf.createHttpClient(new AzureRetryHandler(mAzureConfig.getHttpConfig()
                .getRetryMax(), this), mCredentialsProvider, mTxRecorder);
    }

    /**
     * AzureRetryHandler calls this just before each retry, so a subclass can re-sign the request
     * here.
     */
    @Override
    public void authorizeHttpRequest(HttpUriRequest pHttpMethod, HttpContext pContext) throws Exception {
        // No additional authorization is applied here.
    }

    /**
     * A new context per request keeps the start time, end time and size attributes that the
     * reporting methods read tied to that one request.
     */
    protected HttpContext createContext(HttpUriRequest pMeth) {
        return new BasicHttpContext();
    }

    protected boolean isHttpsOnly() {
        return mAzureConfig.isHttpsOnly();
    }

    /**
     * Masks the value of the first "&sig=" parameter and keeps the rest of the line. For example,
     * "GET /c/b?sv=1&sig=abc&se=2 HTTP/1.1" becomes "GET /c/b?sv=1&sig=*****&se=2 HTTP/1.1". With
     * no later '&', everything after "&sig=" is replaced, so "GET /c/b?sv=1&sig=abc HTTP/1.1"
     * becomes "GET /c/b?sv=1&sig=*****".
     */
    static String filterRequestLine(String pRequestLine) {
        if (pRequestLine == null) {
            return "n/a";
        }
        int pos = pRequestLine.indexOf("&sig=");
        if (pos > 0) {
            int pos2 = pRequestLine.indexOf('&', pos + 1);
            pRequestLine = pRequestLine.substring(0, pos + 5) + "*****"
                    + ((pos2 < 0) ? "" : pRequestLine.substring(pos2, pRequestLine.length()));
        }
        return pRequestLine;
    }

    /**
     * Null-safe overload that masks the request line's toString form.
     */
    static String filterRequestLine(RequestLine pRequestLine) {
        if (pRequestLine == null) {
            return "n/a";
        }
        return filterRequestLine(pRequestLine.toString());
    }

    protected void reportRequest(HttpContext pContext, HttpUriRequest pMeth) {
        sLog.info("Request: " + filterRequestLine(pMeth.getRequestLine()) + " at: " + pContext.getAttribute(HTTP_CTX_START_TIME));
        if (sLog.isDebugEnabled()) {
            sLog.debug("All Request headers: " + Arrays.toString(pMeth.getAllHeaders()));
        }
    }

    /**
     * A null response is expected here: the two-argument performRequest returns null when the
     * object is shut down or the request is already aborted.
     */
    protected void reportResponse(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
        if (pResponse == null) {
            sLog.warn("Got null response for " + pMeth);
            return;
        }
        if (sLog.isDebugEnabled()) {
            sLog.debug("Response: " + pResponse.getStatusLine() + " at: " + pContext.getAttribute(HTTP_CTX_END_TIME));
            sLog.debug("All Request headers: " + Arrays.toString(pMeth.getAllHeaders()));
            sLog.debug("All Response headers: " + Arrays.toString(pResponse.getAllHeaders()));
        }
    }

    /**
     * Log output stops after shutdown, but the error is still stored on the thread's
     * HttpLocalContext. An aborted request logs at info. A cause of InterruptedIOException without
     * an abort logs at error with no stack trace. Anything else logs at error with the stack
     * trace.
     */
    protected void reportError(HttpContext pContext, HttpUriRequest pMeth, Exception pError) {

        if (!mShutDown) {
            String msg = "Received exception for <" + filterRequestLine(pMeth.getRequestLine()) + ">: " + pError
                    + " (uri: " + filterRequestLine(String.valueOf(pMeth.getURI())) + ").";
            if ((pError.getCause() instanceof InterruptedIOException) || pMeth.isAborted()) {
                if (pMeth.isAborted()) {
                    sLog.info(msg);
                } else {
                    sLog.error(msg);
                }
            } else {
                sLog.error(msg, pError);
            }
        }
        HttpLocalContext ctx = HttpThreadLocal.get();
        if (ctx != null) {
            ctx.setError(pError);
        }
    }

    /**
     * If the current thread's job context is aborted, the exception is replaced by an IOException
     * whose inner message embeds the original exception's text; the original exception itself is
     * not chained as a cause. Otherwise the exception is returned unchanged.
     */
    protected Exception handleError(Exception pException) {
        // Convert exception value for aborted
        HttpLocalContext ctx = HttpThreadLocal.get();
        if ((ctx != null) && (ctx.getJobHttpContext() != null)
                && ctx.getJobHttpContext().isAborted()) {
            return new IOException("Error caused by aborted context", new IOException("Job context has been aborted: "
                    + pException));
        }
        return pException;
    }

    /**
     * Records the transferred size on the current thread's HTTP context under HTTP_CTX_SIZE.
     * Nothing is recorded after shutdown, when there is no thread or HTTP context, or when the
     * request was aborted and no exception was stored. A null, zero or negative size is also not
     * recorded.
     */
    public void transferFinished(Long pSize) {
        HttpLocalContext ctx = HttpThreadLocal.get();
        if ((ctx != null) && !mShutDown) {
            if (ctx.getHttpContext() != null) {
                if ((ctx.getHttpUriRequest() == null) || !ctx.getHttpUriRequest().isAborted()
                        || (ctx.getException() != null)) {

                    // Report the size through the context
                    HttpContext httpCtx = (HttpContext) ctx.getHttpContext();

                    if (pSize != null && pSize > 0) {
                        httpCtx.setAttribute(HTTP_CTX_SIZE, pSize);
                    }
                }
            }
        }
    }

    protected HttpResponse performRequest(HttpUriRequest pMeth)
            throws Exception {
        HttpContext ctx = createContext(pMeth);

        reportRequest(ctx, pMeth);

        HttpResponse result = null;
        try {
            result = performRequest(pMeth, ctx);
            reportResponse(ctx, pMeth, result);
            return result;
        } catch (Exception e) {
            reportError(ctx, pMeth, e);
            // reportError has already stored the original exception on the thread context; only
            // the thrown one may be replaced by handleError.
            throw handleError(e);
        }
    }

    /**
     * The So-Timeout header value is parsed as milliseconds and removed so it is not sent. It is
     * then applied as both the connect timeout and the socket timeout. A missing or non-numeric
     * header throws inside the try and leaves the timeouts unchanged.
     */
    protected HttpResponse performRequest(HttpUriRequest pRequest, HttpContext pCtx)
            throws IOException, ClientProtocolException {
        // Override the timeouts with the "So-Timeout" request header, if present.
        HttpParams params = mHttpClient.getParams();
        try {
            Long timeout = Long.parseLong(pRequest.getLastHeader("So-Timeout")
                    .getValue());
            pRequest.removeHeader(pRequest.getLastHeader("So-Timeout"));
            HttpConnectionParams.setConnectionTimeout(params, timeout.intValue());
            HttpConnectionParams.setSoTimeout(params, timeout.intValue());
        } catch (Exception e) {
        }

        // Returns null without executing the request when shut down or already aborted.
        return (mShutDown || pRequest.isAborted()) ? null : mHttpClient.execute(pRequest, pCtx);
    }

    protected HttpWebResponse getHttpResponse(HttpUriRequest pRequest)
            throws Exception {
        // Goes through the one-argument performRequest so that logging, error recording and abort
        // conversion apply; the response passed on may be null.
        return new HttpWebResponse(performRequest(pRequest));
    }

    /**
     * Use the stream's own entity when it is a BlobEntityIS.
     */
    @Override
    protected HttpEntity createPageBlobEntity(BlobStream pPageData, IPageRange pRange) {
        if (pPageData instanceof BlobEntityIS) {
            // The entity's length comes from the BlobEntityIS itself; pRange is not used here.
            return ((BlobEntityIS) pPageData).createHttpEntity();
        }
        return super.createPageBlobEntity(pPageData, pRange);
    }

    /**
     * Use the stream's own entity when it is a BlobEntityIS.
     */
    @Override
    protected HttpEntity createBlockBlobEntity(BlobStream pBlockStream, long pLength) {
        // pLength is ignored on this path; the entity carries the length that was given to the
        // BlobEntityIS constructor.
        if (pBlockStream instanceof BlobEntityIS) {
            return ((BlobEntityIS) pBlockStream).createHttpEntity();
        }
        return super.createBlockBlobEntity(pBlockStream, pLength);
    }

    public boolean isCopySupported() {
        return true;
    }
}
