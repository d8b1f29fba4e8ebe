package solrafen.clouds.storage;

import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.remote.StorageConfig;

import java.util.Properties;

/**
 * A storage service: the configuration shared by its sessions.
 */
public abstract class StorageService {

    private StorageConfig mConfig;
    private boolean mInitialized;

    /**
     * Runs once: reads the class path resource named by {@link #getPropertiesFileName()} (all
     * defaults when it does not exist), builds the configuration with
     * {@link #createConfig(Properties)}, then runs {@link #doInitializeService()}.
     */
    public synchronized void initialize() {
        if (mInitialized) {
            return;
        }
        mConfig = createConfig(ConfigProps.loadFrom(getClass(), getPropertiesFileName()));
        doInitializeService();
        mInitialized = true;
    }

    /**
     * @return the name of the properties resource at the class path root.
     */
    protected abstract String getPropertiesFileName();

    protected abstract StorageConfig createConfig(Properties pProps);

    protected abstract void doInitializeService();

    /**
     * @return what {@link #createConfig(Properties)} made, null before {@link #initialize()}.
     */
    protected StorageConfig getConfig() {
        return mConfig;
    }
}
