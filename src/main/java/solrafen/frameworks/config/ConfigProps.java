package solrafen.frameworks.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Typed read access to a set of properties. A missing key gives the default.
 */
public class ConfigProps {

    private final Properties mProps;

    public ConfigProps(Properties pProps) {
        mProps = pProps;
    }

    public static String getStringProperty(Properties pProps, String pKey, String pDefault) {
        return pProps.getProperty(pKey, pDefault);
    }

    public String getStringProperty(String pKey, String pDefault) {
        return getStringProperty(mProps, pKey, pDefault);
    }

    public boolean getBoolProperty(String pKey, boolean pDefault) {
        String v = mProps.getProperty(pKey);
        return v == null ? pDefault : Boolean.parseBoolean(v.trim());
    }

    public int getIntProperty(String pKey, int pDefault) {
        String v = mProps.getProperty(pKey);
        return v == null ? pDefault : Integer.parseInt(v.trim());
    }

    public long getLongProperty(String pKey, long pDefault) {
        String v = mProps.getProperty(pKey);
        return v == null ? pDefault : Long.parseLong(v.trim());
    }

    /**
     * Loads the named resource from the class path root, through the class loader of pClass.
     *
     * @return the properties read, empty when the resource does not exist.
     */
    public static ConfigProperties loadFrom(Class<?> pClass, String pResourceName) {
        ConfigProperties result = new ConfigProperties();
        try (InputStream is = pClass.getClassLoader().getResourceAsStream(pResourceName)) {
            if (is != null) {
                result.load(is);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read [" + pResourceName + "]", e);
        }
        return result;
    }
}
