/*
 * Writes one tab-separated line per HTTP exchange to the solrafen.tx logger. The client calls
 * txResponse or txError, and each builds a TxLogRecord through an overridable factory method.
 * write then numbers the record with a per-instance counter. writeLine emits the column headers
 * before the instance's first line of any kind. TxLogRecord.toString assembles the columns from
 * the request URI, the response headers and the context's time and size attributes. Request ids
 * and error details come from protected getters that return nothing here.
 */
package solrafen.frameworks.httpclient.tx;

import solrafen.frameworks.httpclient.AsHttpCtxConstants;

import java.util.StringJoiner;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transaction log: one tab-separated line per HTTP exchange on the logger "solrafen.tx", after the
 * column headers, which each instance writes once before its first line.
 */
public class TxLog implements TxListener, AsHttpCtxConstants {

    /**
     * The logger is static, so several instances share it, and each writes its own header row and
     * numbering into the same log.
     */
    private static final Logger sLog = LoggerFactory.getLogger("solrafen.tx");

    /**
     * Both fields are guarded by the instance lock, since write and writeLine are synchronized.
     */
    private boolean mHeadersWritten;
    private long mCount;

    /**
     * The order must match the columns added in TxLogRecord.toString: the count plus 13 values. A
     * failed exchange adds the error message as an extra, unheaded last column.
     */
    protected String getColumnHeaders() {
        return "#\t method\t http-code\t host\t path\t query\t request-id\t request-id-2\t"
                + " server-date\t ETag\t ip\t size(bytes)\t t-millis\t Mbps ";
    }

    protected TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
        return new TxLogRecord(pContext, pMeth, pResponse);
    }

    protected TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, Exception pError) {
        return new TxLogRecord(pContext, pMeth, pError);
    }

    public void txResponse(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse) {
        // A null request is skipped because TxLogRecord.toString reads the method and URI from it.
        if (sLog.isInfoEnabled() && pRequest != null) {
            write(buildTxLogRecord(pContext, pRequest, pResponse));
        }
    }

    public void txError(HttpContext pContext, HttpUriRequest pRequest, Exception pError) {
        if (sLog.isInfoEnabled()) {
            write(buildTxLogRecord(pContext, pRequest, pError));
        }
    }

    public void comment(String pMessage) {
        // Comment lines take no number from mCount, so record numbers stay consecutive.
        writeLine("# " + pMessage);
    }

    /**
     * Nothing to release: the lines go to the logger.
     */
    public void shutDown() {
    }

    private synchronized void write(TxLogRecord pRecord) {
        // The pre-increment numbers the first record 1. Counting and logging happen under one
        // lock, so numbers appear in order within an instance.
        writeLine(++mCount + "\t " + pRecord);
    }

    private synchronized void writeLine(String pLine) {
        // The headers are written lazily, so an instance that never logs writes no header row.
        if (!mHeadersWritten) {
            mHeadersWritten = true;
            sLog.info(getColumnHeaders());
        }
        sLog.info(pLine);
    }

    /**
     * One exchange. Its toString() is the log line (without the leading count); "-" stands for a
     * missing value. A failed exchange ends with the error message.
     */
    protected static class TxLogRecord {
        private final HttpContext mContext;
        private final HttpUriRequest mRequest;
        private final HttpResponse mResponse;
        private final Exception mException;

        protected TxLogRecord(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse) {
            this(pContext, pRequest, pResponse, null);
        }

        protected TxLogRecord(HttpContext pContext, HttpUriRequest pRequest, Exception pException) {
            this(pContext, pRequest, null, pException);
        }

        private TxLogRecord(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse,
                Exception pException) {
            mContext = pContext;
            mRequest = pRequest;
            mResponse = pResponse;
            mException = pException;
        }

        /** @return the failure, null when there is a response. */
        protected Exception getException() {
            return mException;
        }

        /** @return the response, null on the error path. */
        protected HttpResponse getResponse() {
            return mResponse;
        }

        /** @return the status code of a failed exchange, -1 when unknown. */
        protected int getResponseErrorCode() {
            return -1;
        }

        protected String getRequestId() {
            return null;
        }

        protected String getRequestId2() {
            return null;
        }

        protected String getErrorServerDate() {
            return null;
        }

        protected String getErrorETag() {
            return null;
        }

        protected String getErrorMessage() {
            return String.valueOf(mException);
        }

        @Override
        public String toString() {
            StringJoiner line = new StringJoiner("\t ");
            // With no response, the code and the server date and ETag columns come from the
            // overridable error getters instead.
            boolean ok = mResponse != null;
            add(line, mRequest.getMethod());
            add(line, ok ? mResponse.getStatusLine().getStatusCode() : getResponseErrorCode());
            add(line, mRequest.getURI().getHost());
            add(line, mRequest.getURI().getRawPath());
            // The signature of a shared access URL never reaches the log.
            String query = mRequest.getURI().getRawQuery();
            // For example, "sv=1&sig=ab%2F&sp=r" becomes "sv=1&sig=*****&sp=r". The (^|&) anchor
            // matches sig only as a whole parameter name, so "xsig=1" stays as it is.
            add(line, query == null ? null : query.replaceAll("(^|&)sig=[^&]*", "$1sig=*****"));
            add(line, getRequestId());
            add(line, getRequestId2());
            add(line, ok ? header("Date") : getErrorServerDate());
            add(line, ok ? header("ETag") : getErrorETag());
            // The address is shown only while the connection is still open; otherwise the column
            // is "-".
            Object conn = mContext.getAttribute(HttpCoreContext.HTTP_CONNECTION);
            add(line, conn instanceof HttpInetConnection && ((HttpInetConnection) conn).isOpen()
                    ? ((HttpInetConnection) conn).getRemoteAddress().getHostAddress() : null);
            long size = getSize();
            add(line, size < 0 ? null : size);
            Long start = (Long) mContext.getAttribute(HTTP_CTX_START_TIME);
            Long end = (Long) mContext.getAttribute(HTTP_CTX_END_TIME);
            // A missing stamp gives -1, which prints "-". An end earlier than the start is also
            // shown as "-".
            long millis = start == null || end == null ? -1 : end - start;
            add(line, millis < 0 ? null : millis);
            // bits / (ms × 1000) is megabits per second. For example, 1,000,000 bytes in 800 ms
            // gives 8,000,000 / 800,000 = "10.000". A zero size or time prints "-" and avoids
            // dividing by zero. String.format uses the default locale for the decimal mark.
            add(line, size <= 0 || millis <= 0 ? null : String.format("%.3f", size * 8.0 / (millis * 1000.0)));
            if (!ok) {
                add(line, getErrorMessage());
            }
            return line.toString();
        }

        private String header(String pName) {
            Header h = mResponse.getFirstHeader(pName);
            return h == null ? null : h.getValue();
        }

        /**
         * The size reported in the context, else the request body length, else the response body
         * length; -1 when none is known.
         */
        private long getSize() {
            // The context value wins only when it is a Long; any other type is ignored.
            Object size = mContext.getAttribute(HTTP_CTX_SIZE);
            if (size instanceof Long) {
                return (Long) size;
            }
            // An upload reports its request body length and a download its response body length.
            // An entity with unknown length returns -1, which prints "-".
            HttpEntity entity = mRequest instanceof HttpEntityEnclosingRequest
                    ? ((HttpEntityEnclosingRequest) mRequest).getEntity() : null;
            if (entity == null && mResponse != null) {
                entity = mResponse.getEntity();
            }
            return entity == null ? -1 : entity.getContentLength();
        }

        private static void add(StringJoiner pLine, Object pValue) {
            // A null becomes "-", so every column keeps its position for tab-based parsing.
            pLine.add(pValue == null ? "-" : String.valueOf(pValue));
        }
    }
}
