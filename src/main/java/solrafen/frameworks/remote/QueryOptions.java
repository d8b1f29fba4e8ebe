package solrafen.frameworks.remote;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Reading and writing URI query strings.
 */
public final class QueryOptions {

    private QueryOptions() {
    }

    /**
     * @param pRawQuery a query as in a URI ("a=1&b=x%2By"), may be null.
     * @return its parameters, decoded; a parameter without "=" gets an empty value.
     */
    public static Properties withRawQuery(String pRawQuery) {
        Properties result = new Properties();
        if (pRawQuery == null) {
            return result;
        }
        for (String param : pRawQuery.split("&")) {
            if (param.isEmpty()) {
                continue;
            }
            int eq = param.indexOf('=');
            String name = eq < 0 ? param : param.substring(0, eq);
            String value = eq < 0 ? "" : param.substring(eq + 1);
            result.setProperty(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    /**
     * @return the query parameters of pURI.
     */
    public static Properties withURI(URI pURI) {
        return withRawQuery(pURI.getRawQuery());
    }

    /**
     * @param pEncode percent-encode the values (UTF-8).
     * @return "name=value" pairs joined with "&", in the given order; null values are skipped.
     */
    public static String toQueryString(boolean pEncode, KeyValue... pValues) {
        StringJoiner result = new StringJoiner("&");
        for (KeyValue kv : pValues) {
            if (kv.mValue != null) {
                result.add(kv.mOption.mName + "="
                        + (pEncode ? URLEncoder.encode(kv.mValue, StandardCharsets.UTF_8).replace("+", "%20") : kv.mValue));
            }
        }
        return result.toString();
    }

    public static class StringQueryOption {
        private final String mName;

        public StringQueryOption(String pName) {
            mName = pName;
        }
    }

    public static class KeyValue {
        private final StringQueryOption mOption;
        private final String mValue;

        public KeyValue(StringQueryOption pOption, String pValue) {
            mOption = pOption;
            mValue = pValue;
        }
    }
}
