package org.soyatec.windowsazure.internal.constants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Small replacement of the Azure SDK class, written for this project: the response of one request,
 * as handed back by BlobStorageRest.getHttpResponse. The response is null when the request was not
 * sent.
 */
public class HttpWebResponse {

    private final HttpResponse mResponse;
    private String mErrorBody;

    public HttpWebResponse(HttpResponse pResponse) {
        mResponse = pResponse;
    }

    public HttpResponse getResponse() {
        return mResponse;
    }

    /**
     * The body as text (the service's XML error of a failed request). It is read, and the entity
     * consumed, on the first call. Null when there is no body or it cannot be read.
     */
    public synchronized String getErrorBody() {
        if (mErrorBody == null && mResponse != null && mResponse.getEntity() != null) {
            try {
                mErrorBody = EntityUtils.toString(mResponse.getEntity(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                EntityUtils.consumeQuietly(mResponse.getEntity());
            }
        }
        return mErrorBody;
    }

    @Override
    public String toString() {
        return (mResponse == null ? "no response" : String.valueOf(mResponse.getStatusLine())) + " " + getErrorBody();
    }
}
