/*
 * Classifies Azure storage failures for retry. isRecoverable treats service-internal errors,
 * service timeouts, HTTP 500 and 503, and a 403 bad response that reports a stale request date as
 * transient. For other storage, browse and IO exceptions it defers to the inherited cause check.
 * TRANSLATOR passes throwables through unchanged, and setRetryHandlerTo installs the session's
 * retry handler on a transfer job.
 */
package solrafen.clouds.winazure.blob;

import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.httpclient.HttpErrors;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.transfer.job.BaseTransferJob;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.soyatec.windowsazure.error.StorageErrorCode;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.error.StorageServerException;

public class AzureErrors extends HttpErrors {

  /**
   * Translation is currently identity, since translateToTrap returns its argument.
   */
  public static final ErrorTranslator TRANSLATOR = new ErrorTranslator() {

    public Throwable translate(Throwable pT) {
      return translateToTrap(pT);
    }
  };

  public static boolean isRecoverableStorageException(StorageException pException) {
    if (pException.getErrorCode() == StorageErrorCode.ServiceInternalError
      || pException.getErrorCode() == StorageErrorCode.ServiceTimeout) {
      return true;
    }

    if (pException.getStatusCode() == HttpStatus.SC_SERVICE_UNAVAILABLE
      || pException.getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
      return true;
    }
    return false;
  }

  public static boolean isRecoverable(final Throwable pThrowable) {
    if (pThrowable instanceof StorageException) {
      StorageException se = (StorageException) pThrowable;
      if (isRecoverableStorageException(se)) {
        return true;
      }
      // The 403 case qualifies only for a StorageServerException with ServiceBadResponse whose
      // error body contains "Request date header too old"; every step of the chain is
      // null-checked.
      if (se.getErrorCode() == StorageErrorCode.ServiceBadResponse
        && (se instanceof StorageServerException)) {
        StorageServerException sse = (StorageServerException) se;
        if (se.getStatusCode() == HttpStatus.SC_FORBIDDEN
          && sse.getDetails() != null
          && sse.getDetails()
                .getErrorBody() != null
          && sse.getDetails()
                .getErrorBody()
                .contains("Request date header too old")) {
          return true;
        }
      }
    }
    // Storage exceptions that failed the checks above still reach hasRecoverableCause, while any
    // throwable outside these three types is never retried.
    if (pThrowable instanceof StorageException
      || pThrowable instanceof BrowseException
      || pThrowable instanceof IOException) {
      return hasRecoverableCause(pThrowable);
    }
    return false;
  }

  public static void setRetryHandlerTo(AzureSession pSession, BaseTransferJob pJob) {
    pJob.setRetryHandler(pSession.getJobRetryHandler());
  }

  public static Throwable translateToTrap(final Throwable t) {
    return t;
  }
}
