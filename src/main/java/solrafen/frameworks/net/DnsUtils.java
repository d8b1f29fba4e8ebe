package solrafen.frameworks.net;

import java.util.regex.Pattern;

public final class DnsUtils {

    /** 1 to 63 letters, digits or hyphens, neither first nor last a hyphen. */
    private static final Pattern LABEL = Pattern.compile("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?");

    private DnsUtils() {
    }

    /**
     * @return true when pName can be one label of a host name.
     */
    public static boolean isNameValidDNSLabel(String pName) {
        return pName != null && LABEL.matcher(pName).matches();
    }
}
