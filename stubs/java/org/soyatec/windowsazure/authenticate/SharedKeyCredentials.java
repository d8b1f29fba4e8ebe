package org.soyatec.windowsazure.authenticate;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Small replacement of the Azure SDK class, written for this project: Shared Key authorization of
 * Blob service requests (HMAC-SHA256 of the string-to-sign of the current REST API versions).
 */
public class SharedKeyCredentials {

    /** The standard headers of the string-to-sign, in order. */
    private static final String[] SIGNED_HEADERS = { "Content-Encoding", "Content-Language", "Content-Length",
        "Content-MD5", "Content-Type", "Date", "If-Modified-Since", "If-Match", "If-None-Match",
        "If-Unmodified-Since", "Range" };

    private final String mAccountName;
    private final byte[] mKey;

    public SharedKeyCredentials(String pAccountName, String pBase64Key) {
        mAccountName = pAccountName;
        mKey = Base64.decode(pBase64Key);
    }

    /**
     * Adds the Authorization header. Call it last: the request must already carry its x-ms-*
     * headers, its entity and its final URI.
     */
    public void signRequest(HttpRequestBase pRequest) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mKey, "HmacSHA256"));
            byte[] sig = mac.doFinal(stringToSign(pRequest).getBytes(StandardCharsets.UTF_8));
            pRequest.setHeader("Authorization", "SharedKey " + mAccountName + ":" + Base64.encode(sig));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign with the account key: " + e, e);
        }
    }

    /**
     * The entity's length, type and encoding are signed as HttpClient will send them. The
     * canonicalized resource is "/account" followed by the encoded URI path (so with path-style
     * URIs the account appears twice), then the sorted, lower-cased, decoded query parameters.
     */
    private String stringToSign(HttpRequestBase pRequest) {
        HttpEntity entity = (pRequest instanceof HttpEntityEnclosingRequest)
                ? ((HttpEntityEnclosingRequest) pRequest).getEntity() : null;
        StringBuilder sb = new StringBuilder(pRequest.getMethod()).append('\n');
        for (String name : SIGNED_HEADERS) {
            Header h = pRequest.getFirstHeader(name);
            if (h == null && entity != null && name.equals("Content-Type")) {
                h = entity.getContentType();
            } else if (h == null && entity != null && name.equals("Content-Encoding")) {
                h = entity.getContentEncoding();
            }
            if (name.equals("Content-Length")) {
                long length = (entity == null) ? 0 : entity.getContentLength();
                sb.append(length > 0 ? String.valueOf(length) : "");
            } else if (h != null) {
                sb.append(h.getValue());
            }
            sb.append('\n');
        }
        Map<String, String> msHeaders = new TreeMap<>();
        for (Header h : pRequest.getAllHeaders()) {
            String name = h.getName().toLowerCase();
            if (name.startsWith("x-ms-")) {
                msHeaders.merge(name, h.getValue().trim(), (a, b) -> a + "," + b);
            }
        }
        for (Map.Entry<String, String> e : msHeaders.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        }
        URI uri = pRequest.getURI();
        sb.append('/').append(mAccountName).append(uri.getRawPath());
        if (uri.getRawQuery() != null) {
            Map<String, List<String>> params = new TreeMap<>();
            for (String p : uri.getRawQuery().split("&")) {
                int eq = p.indexOf('=');
                String name = decode(eq < 0 ? p : p.substring(0, eq)).toLowerCase();
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(p.substring(eq + 1)));
            }
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                e.getValue().sort(null);
                sb.append('\n').append(e.getKey()).append(':').append(String.join(",", e.getValue()));
            }
        }
        return sb.toString();
    }

    private static String decode(String pText) {
        return URLDecoder.decode(pText, StandardCharsets.UTF_8);
    }
}
