package solrafen.frameworks.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class UDecoding {

    private UDecoding() {
    }

    /**
     * Decodes the %XX escapes (UTF-8) of pValue; a "+" becomes a space.
     */
    public static String urlDecode(String pValue) {
        return URLDecoder.decode(pValue, StandardCharsets.UTF_8);
    }
}
