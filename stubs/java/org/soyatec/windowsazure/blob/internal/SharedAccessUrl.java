package org.soyatec.windowsazure.blob.internal;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Small replacement of the Azure SDK class, written for this project: a shared access signature,
 * kept as its raw query string (e.g. "sv=...&sp=rwdl&sig=...").
 */
public class SharedAccessUrl {

    private final String mAccountName;
    private final String mSignedString;

    public SharedAccessUrl(String pAccountName, String pSignedString) {
        mAccountName = pAccountName;
        mSignedString = pSignedString;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getSignedString() {
        return mSignedString;
    }

    /** The "sp" parameter, e.g. "rwdl"; null when absent. */
    public String getSignedPermissions() {
        for (String p : mSignedString.split("&")) {
            if (p.startsWith("sp=")) {
                return URLDecoder.decode(p.substring(3), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
