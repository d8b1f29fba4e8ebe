package org.soyatec.windowsazure.error;

import org.apache.http.Header;
import org.soyatec.windowsazure.internal.constants.HttpWebResponse;

/**
 * Small replacement of the Azure SDK class, written for this project: a request the service
 * answered with a failed status.
 */
public class StorageServerException extends StorageException {

    private static final long serialVersionUID = 1L;

    private final transient HttpWebResponse mDetails;

    /**
     * pDetails is the failed response (may be null); its x-ms-error-code becomes the extended error
     * information.
     */
    public StorageServerException(StorageErrorCode pErrorCode, String pMessage, int pStatusCode,
            HttpWebResponse pDetails) {
        super(pErrorCode, pMessage, pStatusCode, errorCodeOf(pDetails));
        mDetails = pDetails;
    }

    private static String errorCodeOf(HttpWebResponse pDetails) {
        Header h = (pDetails == null || pDetails.getResponse() == null) ? null
                : pDetails.getResponse().getFirstHeader("x-ms-error-code");
        return h == null ? null : h.getValue();
    }

    /** The failed response; getErrorBody() gives the service's XML error. May be null. */
    public HttpWebResponse getDetails() {
        return mDetails;
    }
}
