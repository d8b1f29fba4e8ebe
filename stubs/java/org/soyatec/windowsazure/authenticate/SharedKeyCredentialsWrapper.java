package org.soyatec.windowsazure.authenticate;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;
import org.soyatec.windowsazure.blob.internal.SharedAccessUrl;

/**
 * Small replacement of the Azure SDK class, written for this project: credentials of a shared
 * access signature. Requests are not signed; the signature's query string is appended to them.
 */
public class SharedKeyCredentialsWrapper extends SharedKeyCredentials {

    private final SharedAccessUrl mAccessUrl;

    /** pKeyCredentials is not used (always null). */
    public SharedKeyCredentialsWrapper(SharedKeyCredentials pKeyCredentials, SharedAccessUrl pAccessUrl) {
        super(pAccessUrl.getAccountName(), null);
        mAccessUrl = pAccessUrl;
    }

    public SharedAccessUrl getShareAccessUrl() {
        return mAccessUrl;
    }

    /** Appends the signed query string to the request's URI. */
    @Override
    public void signRequest(HttpRequestBase pRequest) {
        URI uri = pRequest.getURI();
        pRequest.setURI(URI.create(uri + (uri.getRawQuery() == null ? "?" : "&") + mAccessUrl.getSignedString()));
    }
}
