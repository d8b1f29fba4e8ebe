package solrafen.frameworks.remote;

import solrafen.frameworks.config.ConfigProps;

import java.util.Properties;

/**
 * Credentials made of an access id and a secret key.
 */
public interface IdAndKeyAuthProvider {

    String getAccessId();

    String getSecretKey();

    class BasicS3AuthProvider implements IdAndKeyAuthProvider {
        private final String mAccessId;
        private final String mSecretKey;

        public BasicS3AuthProvider(String pAccessId, String pSecretKey) {
            mAccessId = pAccessId;
            mSecretKey = pSecretKey;
        }

        public String getAccessId() {
            return mAccessId;
        }

        public String getSecretKey() {
            return mSecretKey;
        }
    }

    /**
     * Reads both keys from a properties resource at the class path root (through the class loader
     * of the given class). A missing resource or key gives null.
     */
    class ClassPathS3AuthProvider extends BasicS3AuthProvider {

        public ClassPathS3AuthProvider(Class<?> pClass, String pAccessIdProp, String pSecretKeyProp,
                String pPropertiesFile) {
            this(ConfigProps.loadFrom(pClass, pPropertiesFile), pAccessIdProp, pSecretKeyProp);
        }

        private ClassPathS3AuthProvider(Properties pProps, String pAccessIdProp, String pSecretKeyProp) {
            super(pProps.getProperty(pAccessIdProp), pProps.getProperty(pSecretKeyProp));
        }
    }
}
