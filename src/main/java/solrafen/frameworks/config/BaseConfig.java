package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Base of the configuration objects. The constructor loads through {@link #initFrom(ConfigProps)},
 * {@link #updateFrom(ConfigProps)} applies later changes and {@link #toProperties()} writes the
 * settings back as properties.
 */
public class BaseConfig implements Cloneable {

    /**
     * @param pProps the initial settings (null means none: all defaults).
     */
    protected BaseConfig(Properties pProps) {
        initFrom(new ConfigProps(pProps == null ? new Properties() : pProps));
    }

    /**
     * The initial load. Called from the constructor, before the subclass's own field initializers run.
     */
    protected void initFrom(ConfigProps pProps) {
    }

    /**
     * Runs {@link #doUpdateFrom(ConfigProps)}, then the hook {@link #doUpdatedFrom(ConfigProps)}.
     */
    public void updateFrom(ConfigProps pProps) {
        doUpdateFrom(pProps);
        doUpdatedFrom(pProps);
    }

    protected void doUpdateFrom(ConfigProps pProps) {
    }

    /**
     * Hook run after {@link #doUpdateFrom(ConfigProps)}.
     */
    protected void doUpdatedFrom(ConfigProps pProps) {
    }

    public Properties toProperties() {
        Properties result = new Properties();
        doToProperties(result);
        return result;
    }

    protected void doToProperties(Properties pProps) {
    }

    /**
     * A shallow copy.
     */
    @Override
    public BaseConfig clone() {
        try {
            return (BaseConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static void addAllProperties(Properties pFrom, Properties pInto) {
        pInto.putAll(pFrom);
    }
}
