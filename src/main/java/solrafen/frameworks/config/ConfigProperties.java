package solrafen.frameworks.config;

import java.util.Properties;

/**
 * Settings loaded from a class path resource by {@link ConfigProps#loadFrom(Class, String)}.
 */
public class ConfigProperties extends Properties {
    private static final long serialVersionUID = 1L;
}
