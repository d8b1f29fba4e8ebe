package solrafen.frameworks.httpclient;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP state of one job's thread: the job context (aborted when the job is cancelled), the
 * current request with its HTTP context, and the last error.
 */
public class HttpLocalContext {

    private final JobContext mJobContext = new JobContext();
    private volatile HttpUriRequest mRequest;
    private volatile HttpContext mHttpContext;
    private volatile Exception mException;

    public JobContext getJobHttpContext() {
        return mJobContext;
    }

    /**
     * Records the request being sent. A request sent after the job was aborted is aborted at once.
     */
    public void setHttpRequest(HttpUriRequest pRequest, HttpContext pContext) {
        mRequest = pRequest;
        mHttpContext = pContext;
        if (mJobContext.isAborted()) {
            pRequest.abort();
        }
    }

    public HttpUriRequest getHttpUriRequest() {
        return mRequest;
    }

    public Object getHttpContext() {
        return mHttpContext;
    }

    public void setError(Exception pException) {
        mException = pException;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Marks the job context aborted and aborts the current request if any.
     */
    public void abort() {
        mJobContext.mAborted = true;
        HttpUriRequest request = mRequest;
        if (request != null) {
            request.abort();
        }
    }

    public static class JobContext {
        private volatile boolean mAborted;

        public boolean isAborted() {
            return mAborted;
        }
    }
}
