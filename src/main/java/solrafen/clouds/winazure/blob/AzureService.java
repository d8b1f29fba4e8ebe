package solrafen.clouds.winazure.blob;

import solrafen.clouds.storage.StorageService;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.util.product.ProductInfo;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class AzureService handles configuration at the service level.
 */
public class AzureService extends StorageService implements AzureConstants
{
    static final Logger sLog = LoggerFactory.getLogger(AzureService.class);

    private static AzureService sInstance;

    /**
     * The format of the tracking user agent from the system properties. Has a %s
     * for the product version.
     */
    private static final String AZURE_TRACKING_FORMAT;
    /**
     * A system property with this name overrides the format. It must hold exactly one %s for the
     * version.
     */
    private static final String AZURE_TRACKING_FORMAT_PROP = "azure.user-agent.format"; //$NON-NLS-1$
    public static final String AZURE_DEFAULT_TRACKING_FORMAT_PREFIX = "APN/1.0 Solrafen/1.0 EnterpriseServer/"; //$NON-NLS-1$

    static
    {
        String fmt = ConfigProps.getStringProperty(System.getProperties(), AZURE_TRACKING_FORMAT_PROP,
                AZURE_DEFAULT_TRACKING_FORMAT_PREFIX + "%s"); //$NON-NLS-1$
        // A blank value becomes null, which turns off the tracking user agent.
        if ((fmt != null) && (fmt.trim().length() == 0))
            fmt = null;
        AZURE_TRACKING_FORMAT = fmt;
    }

    /**
     * Gets the static instance of the service
     */
    static synchronized AzureService getService()
    {
        if (sInstance == null)
        {
            sInstance = new AzureService();
        }
        return sInstance;
    }

    /**
     * Allows client to shutdown a service instance.
     */
    static synchronized void shutdownService()
    {
        if (sInstance != null)
        {
            // Shutting down clears the singleton, so the next getService builds a fresh one.
            sInstance.shutdown();
        }
    }

    static AzureServiceConfig setUserAgent(AzureServiceConfig pConfig)
    {
        // A user agent already set in the configuration is kept as it is.
        if (pConfig.getHttpConfig().hasUserAgent() || (AZURE_TRACKING_FORMAT == null))
            // null format string means we forget it by request
            return pConfig;

        // if nothing set, then set ours
        String version = "x.x.x"; //$NON-NLS-1$
        ProductInfo mf = ProductInfo.getProductInfo();
        if ((mf != null) && (mf.getName() != null) && (mf.getName().length() > 0))
        {
            version = mf.getShortVersion();
        }
        // A format with conversions other than a single %s can throw here.
        String agent = String.format(AZURE_TRACKING_FORMAT, version);
        if (sLog.isInfoEnabled())
            sLog.info("With user agent [" + agent + "]"); //$NON-NLS-1$ //$NON-NLS-2$
        pConfig.getHttpConfig().setUserAgent(agent);
        return pConfig;
    }

    public static AzureServiceConfig createServiceConfig(Properties pProps)
    {
        AzureServiceConfig result = new AzureServiceConfig(pProps);
        return setUserAgent(result);
    }

    /**
     * Constructor
     */
    private AzureService()
    {
        super();
    }

    protected String getPropertiesFileName()
    {
        // The file name comes from the azure.properties system property, which defaults to that
        // same name.
        return System.getProperty("azure.properties", WINAZURE_PROPERTIES_FILENAME); //$NON-NLS-1$
    }

    @Override
    protected AzureServiceConfig createConfig(Properties pProps)
    {
        return createServiceConfig(pProps);
    }

    @Override
    protected AzureServiceConfig getConfig()
    {
        // The cast holds because createConfig always builds an AzureServiceConfig.
        return (AzureServiceConfig)super.getConfig();
    }

    /**
     * Nothing to initialize at the service level.
     */
    protected void doInitializeService()
    {
    }

    public void shutdown()
    {
        // Only drops the singleton reference.
        sInstance = null;
    }
}
