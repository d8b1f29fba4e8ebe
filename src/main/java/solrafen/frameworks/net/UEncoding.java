package solrafen.frameworks.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UEncoding {

    private UEncoding() {
    }

    /**
     * Percent-encodes pValue as UTF-8 for use in a URI path: every character but letters, digits,
     * "-_.*" and "/" is escaped; a space becomes %20. "/c/a b.partial" gives "/c/a%20b.partial".
     */
    public static String urlEncode(String pValue) {
        return URLEncoder.encode(pValue, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
    }
}
