/*
 * Adapts the generic HTTP transaction log to Azure blob calls, producing one AzureTxLogRecord per
 * request, built from either the response or the failure. Failures that are not StorageException
 * are wrapped before the record is built. As a result, the record's exception can always be read
 * as a StorageException, and the error code and message columns come from it. The request id
 * column comes from the x-ms-request-id response header. The secondary request id, error server
 * date and error ETag columns are left null.
 */
package solrafen.clouds.winazure.blob.tx;

import solrafen.frameworks.httpclient.tx.TxLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.soyatec.windowsazure.error.StorageException;

/**
 * Log azure blob calls in a readable format.
 */
public class AzureTxLogger extends TxLog {
    /**
     * Azure specific header to trace calls with Microsoft.
     */
    public static final String XMS_REQUEST_ID = "x-ms-request-id";

    protected String getColumnHeaders() {
        return AzureTxLogRecord.getColumnHeaders();
    }

    protected TxLog.TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse) {
        return new AzureTxLogRecord( pContext, pMeth, pResponse );
    }

    protected TxLog.TxLogRecord buildTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, Exception pError) {
        if( !(pError instanceof StorageException) ) {
            // The wrapper keeps the original failure as its cause and puts its text in the
            // message. For example, an IOException appears as "Wrapped for log:
            // java.io.IOException: ...".
            StorageException tmp = new StorageException( "Wrapped for log: " + pError);
            tmp.initCause( pError );
            pError = tmp;
        }
        return new AzureTxLogRecord( pContext, pMeth, pError );
    }

    protected static class AzureTxLogRecord extends TxLog.TxLogRecord {
        /**
         * Creates a new http transaction.
         * 
         * @param pContext (not null)
         * @param pMeth
         * @param pResponse
         */
        AzureTxLogRecord(HttpContext pContext, HttpUriRequest pMeth, HttpResponse pResponse)
        {
            super( pContext, pMeth, pResponse );
        }


        /**
         * @param pContext (not null)
         * @param pMeth
         * @param pException (not null)
         */
        AzureTxLogRecord(HttpContext pContext,HttpUriRequest pMeth,Exception pException) {
            // This constructor repeats the wrapping so that callers reaching it directly still
            // satisfy the StorageException cast in getException.
            super( pContext, pMeth, pException instanceof StorageException ?
                                    pException : new StorageException( pException ) );
        }

        public static String getColumnHeaders() {
            // Tab-separated column titles for the log. The "n/a" column corresponds to
            // getRequestId2, which is always null.
            return "#\t method\t http-code\t host\t path\t query\t x-ms-request-id\t n/a\t" +
                   " server-date\t ETag\t ip\t size(bytes)\t t-millis\t Mbps ";
        }

        /**
         * Returns the exception.
         */
        @Override
        protected StorageException getException() {
            return (StorageException) super.getException();
        }

        protected int getResponseErrorCode() {
            // The status code is read from the StorageException's status code, not from an HTTP
            // response.
            return getException().getStatusCode();
        }

        protected String getRequestId() {
            String result = null;
            // A record built from a failure may have no response; in that case the request id
            // stays null.
            if( getResponse() != null ) {
                // If the header is repeated, only its first value is logged.
                Header h = getResponse().getFirstHeader( XMS_REQUEST_ID );
                result = h == null ? null : h.getValue();
            }
            return result;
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
            return getException().getMessage();
        }
    }
}
