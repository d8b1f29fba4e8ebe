package solrafen.frameworks.net.util;

public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * @return the total size of a Content-Range header value: "bytes 3072-4095/4096" gives 4096;
     *         null for a null value or an unknown total ("bytes 0-9/*").
     * @throws NumberFormatException when the total does not parse.
     */
    public static Long totalSizeFromContentRange(String pContentRange) {
        if (pContentRange == null) {
            return null;
        }
        String total = pContentRange.substring(pContentRange.lastIndexOf('/') + 1).trim();
        return "*".equals(total) ? null : Long.valueOf(total);
    }
}
