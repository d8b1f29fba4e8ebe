package solrafen.clouds.winazure.blob.azure4j;

import solrafen.frameworks.httpclient.HttpRetryHandler;
import solrafen.frameworks.io.progress.UnrecoverableIOException;

import java.io.IOException;

import org.apache.http.HttpConnection;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry handler that never retries after shutdown or on UnrecoverableIOException, closes the
 * failed connection, and re-authorizes the request before a retry.
 */
public class AzureRetryHandler extends DefaultHttpRequestRetryHandler {
    private static final Logger sLog = LoggerFactory.getLogger(AzureRetryHandler.class);

    private final AzureRequestAuthorizer mRequestAuthorizer;
    private volatile boolean mShutdown;
    
	/**
	 * @param pRetryMaxCount how many times to retry; 0 means no retries 
	 */
	public AzureRetryHandler(int pRetryMaxCount, AzureRequestAuthorizer pRequestAuthorizer) {
        // False means requests that were already fully sent are not retried.
        super(pRetryMaxCount, false);
        mRequestAuthorizer = pRequestAuthorizer;
	}

	void shutdown() {
	    mShutdown = true;
	}
	/* (non-Javadoc)
	 * @see org.apache.http.impl.client.DefaultHttpRequestRetryHandler#retryRequest(java.io.IOException, int, org.apache.http.protocol.HttpContext)
	 */
	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
	    
	    // Checked before the retry count, so nothing retries after shutdown.
	    if (mShutdown) {
    		if (sLog.isDebugEnabled()) {
    		    sLog.debug("We've been shut down, will not retry");
    		}
    		return false;
	    }
	    
	    if (super.retryRequest(exception, executionCount, context)) {
            // Check0 retry until reaching maxretry - is done in super.retryRequest.
    	    
            // Check1 deliberate interruptions are not retried
            if (exception instanceof UnrecoverableIOException) {
                    if (sLog.isDebugEnabled()) {
                        sLog.debug("Deliberate interruption, will not retry");
                        }
                    return false;
            }

            // Check2 the base request must be retryable
            if (!HttpRetryHandler.canRetryBaseRequest(context)) {
                return false;
            }

            // Make sure we don't hold up the connection
    		HttpConnection conn = (HttpConnection) context.getAttribute(HttpCoreContext.HTTP_CONNECTION);
    		try {
    			conn.close();
    		} catch (Exception e) {
    		    
    		}
    		    
    		// Get original method
    		HttpRequestBase method = HttpRetryHandler.getOriginalMethod(context);
    		// Without the original request nothing can be re-authorized, so no retry is made.
    		if (method == null) {
    			return false;
    		}

		    // Last exclusion, we are ready to retry
            if (sLog.isDebugEnabled()) {
                sLog.debug("Retrying " + method.getMethod() + " request with path '" + method.getURI()
                        + "' - attempt " + executionCount + " of " + this.getRetryCount());
            }

            // Re-authorize the request before it is retried.
            try {
		        // An authorization failure still lets the retry go ahead, with the previous
		        // headers.
		        if (mRequestAuthorizer != null) {
		            mRequestAuthorizer.authorizeHttpRequest(method, context);
		        }
    		} catch (Exception e) {
    		    if (sLog.isWarnEnabled()) {
                    sLog.warn("Unable to generate updated authorization string for retried request", e);
                }
    		}
         	return true;
    	}
    	return false;
	}

}
