package org.soyatec.windowsazure.authenticate;

/**
 * Small replacement of the Azure SDK class, written for this project: standard Base64 through
 * java.util.Base64.
 */
public final class Base64 {

    private Base64() {
    }

    /** Returns null when the text is null or not valid Base64. */
    public static byte[] decode(String pText) {
        if (pText == null) {
            return null;
        }
        try {
            return java.util.Base64.getDecoder().decode(pText);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String encode(byte[] pData) {
        return java.util.Base64.getEncoder().encodeToString(pData);
    }
}
