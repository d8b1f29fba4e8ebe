package solrafen.clouds.winazure.blob;

import solrafen.frameworks.config.BaseConfig;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.HttpClientConfig;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.remote.StorageConfig;
import solrafen.frameworks.transfer.TransferConfig;

import java.util.Properties;

/**
 * Specific configuration parameters for the Azure Service.
 */
public class AzureServiceConfig extends BaseConfig implements AzureConstants, StorageConfig {

    private HttpClientConfig   mHttpConfig;
    private TransferConfig     mTransferConfig;
    private String             mAzureEndpoint;
    private boolean            mUriPathStyle;
    private boolean            mHttpsOnly;
    private int                mHttpPort;
    private int                mHttpsPort;
    private boolean            mLiveMd5Enabled;
    private String             mCheckBucketStatus;
    private int                mListChunkSize;
    private int                mJobMaxRetryCount;
    private String             mJobRetryBackoffPolicy;
    private int                mJobRetryMinBackoff;
    private int                mJobRetryMaxBackoff;
    private int                mJobRetryBackoff;
    private String             mAzureAPI;
    private String             mPageLengthVerificationMethod;
    private long               mPartialLockTimeout;
    private long               mPartialLockWait;
    private int                mLockDuration;
    private String             mBrowsePartialExt;
    private int                mBrowseMaxThreads;
    private boolean            mMkdirAllowed;
    private boolean            mSymlinkSupport;
    private String             mSasSignedVersion;
    private String             mSasSignedResource;
    private String             mSasSignedStart;
    private String             mSasSignedExpiry;
    private String             mSasSignedPermissions;
    private String             mSasSignedIdentifier;
    private String             mSasSignedSignature;
 
    /**
     * Constructor.
     * @param pProps Base set of properties.
     */
    public AzureServiceConfig(Properties pProps) {
        super(pProps);
        // The nested configs are built from the same raw properties, so their keys sit in the same
        // flat namespace as the Azure keys.
        mHttpConfig=new HttpClientConfig(pProps);
        mTransferConfig=new TransferConfig(pProps);
    }
    
    @Override
    protected void initFrom(ConfigProps pProps) {
        super.initFrom(pProps);
        mAzureEndpoint=pProps.getStringProperty("solrafen.azure.endpoint.host",AS_END_POINT_HOST_DEF);
        mUriPathStyle=pProps.getBoolProperty("solrafen.azure.uri.path-style",AS_URI_PATH_STYLE_DEF);
        mHttpsOnly=pProps.getBoolProperty("solrafen.azure.https-only",AS_USE_HTTPS_ONLY_DEF);
        mHttpPort=pProps.getIntProperty("solrafen.azure.endpoint.http.port",AS_END_POINT_HTTP_PORT_DEF);
        mHttpsPort=pProps.getIntProperty("solrafen.azure.endpoint.https.port",AS_END_POINT_HTTPS_PORT_DEF);
        mLiveMd5Enabled=pProps.getBoolProperty("solrafen.azure.upload.live-md5",AS_UPLOAD_LIVE_MD5_DEF);
        mCheckBucketStatus=pProps.getStringProperty("solrafen.azure.check-container-status",AS_CHECK_CONTAINER_STATUS_DEF);
        mListChunkSize=pProps.getIntProperty("solrafen.azure.list.chunk-size",AS_LIST_CHUNK_SIZE_DEF);
        mJobMaxRetryCount=pProps.getIntProperty("solrafen.azure.job.max-retry-count",AS_JOB_MAX_RETRY_COUNT_DEF);
        mJobRetryBackoffPolicy=pProps.getStringProperty("solrafen.azure.job.retry.backoff.policy",AS_JOB_RETRY_BACKOFF_POLICY_DEF);
        mJobRetryMinBackoff=pProps.getIntProperty("solrafen.azure.job.backoff.min",AS_JOB_RETRY_BACKOFF_MIN_DEF);
        mJobRetryMaxBackoff=pProps.getIntProperty("solrafen.azure.job.backoff.max",AS_JOB_RETRY_BACKOFF_MAX_DEF);
        // The period is in milliseconds, so 30000 is 30 s; 120000 for the partial lock timeout is
        // 2 minutes.
        mJobRetryBackoff=pProps.getIntProperty("solrafen.azure.job.backoff.period",AS_JOB_RETRY_BACKOFF_PERIOD_DEF);
        mAzureAPI=pProps.getStringProperty("solrafen.azure.api",AS_AZURE_API_DEF);
        mPageLengthVerificationMethod=pProps.getStringProperty("solrafen.azure.page-api.length-verification-method",AS_AZURE_PAGE_API_LENGTH_VERIFICATION_METHOD_DEF);
        mPartialLockTimeout=pProps.getLongProperty("solrafen.azure.partial.lock-timeout",AS_PARTIAL_LOCK_TIMEOUT_DEF);
        mPartialLockWait=pProps.getLongProperty("solrafen.azure.partial.lock-wait",AS_PARTIAL_LOCK_WAIT_DEF);
        // Both loads pass through validateLockDuration: -1 is kept, values outside
        // [15,60] become 60, so 10 gives 60 and 30 stays 30.
        mLockDuration=validateLockDuration(pProps.getIntProperty("solrafen.azure.lock-duration",AS_BLOB_LEASE_DEFAULT_DURATION_DEF));
        mBrowsePartialExt=pProps.getStringProperty("solrafen.azure.browse.partial.ext",AS_BROWSE_PARTIAL_EXT_DEF);
        mBrowseMaxThreads=pProps.getIntProperty("solrafen.azure.browse.max-thread",AS_BROWSE_MAX_THREAD_COUNT_DEF);
        mMkdirAllowed=pProps.getBoolProperty("solrafen.session.browse.mkdir.allowed",AS_BROWSE_MKDIR_ALLOWED_DEF);
        mSymlinkSupport=pProps.getBoolProperty("solrafen.session.support.symlink",AS_SYMLINK_SUPPORT_DEF);
        // SAS fields use the bare query parameter names sv, sr, st, se, sp, si and sig, and
        // default to null so that no SAS is configured unless they are given.
        mSasSignedVersion=pProps.getStringProperty("sv",null);
        mSasSignedResource=pProps.getStringProperty("sr",null);
        mSasSignedStart=pProps.getStringProperty("st",null);
        mSasSignedExpiry=pProps.getStringProperty("se",null);
        mSasSignedPermissions=pProps.getStringProperty("sp",null);
        mSasSignedIdentifier=pProps.getStringProperty("si",null);
        mSasSignedSignature=pProps.getStringProperty("sig",null);
    }
    
    @Override
    protected void doUpdateFrom(ConfigProps pProps) {
        super.doUpdateFrom(pProps);
        // Every key falls back to the current value, so properties missing from pProps leave the
        // existing setting unchanged rather than restoring the defaults used in initFrom.
        mAzureEndpoint=pProps.getStringProperty("solrafen.azure.endpoint.host",getAzureEndpoint());
        mUriPathStyle=pProps.getBoolProperty("solrafen.azure.uri.path-style",isUriPathStyle());
        mHttpsOnly=pProps.getBoolProperty("solrafen.azure.https-only",isHttpsOnly());
        mHttpPort=pProps.getIntProperty("solrafen.azure.endpoint.http.port",getHttpPort());
        mHttpsPort=pProps.getIntProperty("solrafen.azure.endpoint.https.port",getHttpsPort());
        mLiveMd5Enabled=pProps.getBoolProperty("solrafen.azure.upload.live-md5",isLiveMd5Enabled());
        mCheckBucketStatus=pProps.getStringProperty("solrafen.azure.check-container-status",getCheckBucketStatus());
        mListChunkSize=pProps.getIntProperty("solrafen.azure.list.chunk-size",getListChunkSize());
        mJobMaxRetryCount=pProps.getIntProperty("solrafen.azure.job.max-retry-count",getJobMaxRetryCount());
        mJobRetryBackoffPolicy=pProps.getStringProperty("solrafen.azure.job.retry.backoff.policy",getJobRetryBackoffPolicy());
        mJobRetryMinBackoff=pProps.getIntProperty("solrafen.azure.job.backoff.min",getJobRetryMinBackoff());
        mJobRetryMaxBackoff=pProps.getIntProperty("solrafen.azure.job.backoff.max",getJobRetryMaxBackoff());
        mJobRetryBackoff=pProps.getIntProperty("solrafen.azure.job.backoff.period",getJobRetryBackoff());
        // This goes through getAzureAPI, so a stored "AUTO" is rewritten as "BLOCK" when the key
        // is absent, and an unknown stored name throws here instead of being kept.
        mAzureAPI=pProps.getStringProperty("solrafen.azure.api",String.valueOf(getAzureAPI()));
        mPageLengthVerificationMethod=pProps.getStringProperty("solrafen.azure.page-api.length-verification-method",String.valueOf(getPageLengthVerificationMethod()));
        mPartialLockTimeout=pProps.getLongProperty("solrafen.azure.partial.lock-timeout",getPartialLockTimeout());
        mPartialLockWait=pProps.getLongProperty("solrafen.azure.partial.lock-wait",getPartialLockWait());
        mLockDuration=validateLockDuration(pProps.getIntProperty("solrafen.azure.lock-duration",getLockDuration()));
        mBrowsePartialExt=pProps.getStringProperty("solrafen.azure.browse.partial.ext",getBrowsePartialExt());
        mBrowseMaxThreads=pProps.getIntProperty("solrafen.azure.browse.max-thread",getBrowseMaxThreads());
        mMkdirAllowed=pProps.getBoolProperty("solrafen.session.browse.mkdir.allowed",isMkdirAllowed());
        mSymlinkSupport=pProps.getBoolProperty("solrafen.session.support.symlink",isSymlinkSupport());
        mSasSignedVersion=pProps.getStringProperty("sv",getSasSignedVersion());
        mSasSignedResource=pProps.getStringProperty("sr",getSasSignedResource());
        mSasSignedStart=pProps.getStringProperty("st",getSasSignedStart());
        mSasSignedExpiry=pProps.getStringProperty("se",getSasSignedExpiry());
        mSasSignedPermissions=pProps.getStringProperty("sp",getSasSignedPermissions());
        mSasSignedIdentifier=pProps.getStringProperty("si",getSasSignedIdentifier());
        mSasSignedSignature=pProps.getStringProperty("sig",getSasSignedSignature());
    }

    @Override
    protected void doToProperties(Properties pProps) {
        super.doToProperties(pProps);
        // Properties rejects null values, so nullable strings are only written when set; the ints
        // and booleans always have a value.
        if (getAzureEndpoint()!=null) pProps.setProperty("solrafen.azure.endpoint.host",String.valueOf(getAzureEndpoint()));
        pProps.setProperty("solrafen.azure.uri.path-style",String.valueOf(isUriPathStyle()));
        pProps.setProperty("solrafen.azure.https-only",String.valueOf(isHttpsOnly()));
        pProps.setProperty("solrafen.azure.endpoint.http.port",String.valueOf(getHttpPort()));
        pProps.setProperty("solrafen.azure.endpoint.https.port",String.valueOf(getHttpsPort()));
        pProps.setProperty("solrafen.azure.upload.live-md5",String.valueOf(isLiveMd5Enabled()));
        if (getCheckBucketStatus()!=null) pProps.setProperty("solrafen.azure.check-container-status",String.valueOf(getCheckBucketStatus()));
        pProps.setProperty("solrafen.azure.list.chunk-size",String.valueOf(getListChunkSize()));
        pProps.setProperty("solrafen.azure.job.max-retry-count",String.valueOf(getJobMaxRetryCount()));
        if (getJobRetryBackoffPolicy()!=null) pProps.setProperty("solrafen.azure.job.retry.backoff.policy",String.valueOf(getJobRetryBackoffPolicy()));
        pProps.setProperty("solrafen.azure.job.backoff.min",String.valueOf(getJobRetryMinBackoff()));
        pProps.setProperty("solrafen.azure.job.backoff.max",String.valueOf(getJobRetryMaxBackoff()));
        pProps.setProperty("solrafen.azure.job.backoff.period",String.valueOf(getJobRetryBackoff()));
        // getAzureAPI resolves "AUTO" to BLOCK, so the written property holds "BLOCK", and an
        // unknown name throws before anything is written.
        if (getAzureAPI()!=null) pProps.setProperty("solrafen.azure.api",String.valueOf(getAzureAPI()));
        if (getPageLengthVerificationMethod()!=null) pProps.setProperty("solrafen.azure.page-api.length-verification-method",String.valueOf(getPageLengthVerificationMethod()));
        pProps.setProperty("solrafen.azure.partial.lock-timeout",String.valueOf(getPartialLockTimeout()));
        pProps.setProperty("solrafen.azure.partial.lock-wait",String.valueOf(getPartialLockWait()));
        pProps.setProperty("solrafen.azure.lock-duration",String.valueOf(getLockDuration()));
        if (getBrowsePartialExt()!=null) pProps.setProperty("solrafen.azure.browse.partial.ext",String.valueOf(getBrowsePartialExt()));
        pProps.setProperty("solrafen.azure.browse.max-thread",String.valueOf(getBrowseMaxThreads()));
        pProps.setProperty("solrafen.session.browse.mkdir.allowed",String.valueOf(isMkdirAllowed()));
        pProps.setProperty("solrafen.session.support.symlink",String.valueOf(isSymlinkSupport()));
        if (getSasSignedVersion()!=null) pProps.setProperty("sv",String.valueOf(getSasSignedVersion()));
        if (getSasSignedResource()!=null) pProps.setProperty("sr",String.valueOf(getSasSignedResource()));
        if (getSasSignedStart()!=null) pProps.setProperty("st",String.valueOf(getSasSignedStart()));
        if (getSasSignedExpiry()!=null) pProps.setProperty("se",String.valueOf(getSasSignedExpiry()));
        if (getSasSignedPermissions()!=null) pProps.setProperty("sp",String.valueOf(getSasSignedPermissions()));
        if (getSasSignedIdentifier()!=null) pProps.setProperty("si",String.valueOf(getSasSignedIdentifier()));
        if (getSasSignedSignature()!=null) pProps.setProperty("sig",String.valueOf(getSasSignedSignature()));
    }
    
    /**
     * @return the Azure endpoint address, default
     * is <b>blob.core.windows.net</b>.
     */
	public String getAzureEndpoint() { return mAzureEndpoint; }

	/**
	 * @return the uriPathStyle.
	 */
	public boolean isUriPathStyle() { return mUriPathStyle; }

	/**
	 * @return the httpsOnly.
	 */
	public boolean isHttpsOnly() { return mHttpsOnly; }

	/**
	 * @return HTTP port number.
	 */
	public int getHttpPort() { return mHttpPort; }

	/**
	 * @return HTTPS port number.
	 */
	public int getHttpsPort() { return mHttpsPort; }	
	
	/**
	 * @return Whether to enable live MD5 computation on upload.
	 */
	public boolean isLiveMd5Enabled() { return mLiveMd5Enabled; }

    /**
     * @return how to ensure the destination bucket exists (default NONE).
     */
    public String getCheckBucketStatus() { return mCheckBucketStatus; }

	/**
	 * @return the listChunkSize
	 */
	public int getListChunkSize() { return mListChunkSize; }

	/**
	 * @return the jobMaxRetryCount
	 */
	public int getJobMaxRetryCount() { return mJobMaxRetryCount; }
	
	/**
	 * @return the job retry backoff policy.
	 */
	public String getJobRetryBackoffPolicy() { return mJobRetryBackoffPolicy; }

    /**
     * @return the jobRetryMinBackoff
     */
    public int getJobRetryMinBackoff() { return mJobRetryMinBackoff; }

    /**
     * @return the jobRetryMaxBackoff
     */
    public int getJobRetryMaxBackoff() { return mJobRetryMaxBackoff; }

	/**
	 * @return the job retry backoff time in milliseconds.
	 */
	public int getJobRetryBackoff() { return mJobRetryBackoff; }

	/**
	 * @return the Azure API being used : BLOCK or PAGE.
	 */
	public AzureApi getAzureAPI() { 
		// Enum valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null; both are caught here so that "AUTO" can be mapped before
		// rethrowing.
		try {
			return AzureApi.valueOf(mAzureAPI);
		} catch(RuntimeException e) {
			// "AUTO" is not an AzureApi constant and resolves to BLOCK; null and any other name
			// propagate the original exception.
			if ("AUTO".equals(mAzureAPI)) return AzureApi.BLOCK;
			else throw e;
		}
	}

	/**
	 * @return the Azure Page API end of blob length verification method.
	 */
	public AzureApi.PageLengthVerificationMethod getPageLengthVerificationMethod() {
		// There is no AUTO-style fallback here: an unknown or null name throws from valueOf.
		return AzureApi.PageLengthVerificationMethod.valueOf(mPageLengthVerificationMethod); 
	}	

    /**
     * @return the timeout in millis at which the partial lock is considered out of date.
     */
    public long getPartialLockTimeout() { return mPartialLockTimeout; }

    /**
     * @return the time to wait for an object to appear.
     */
    public long getPartialLockWait() { return mPartialLockWait; }	
	
    /**
	 * @return the Azure lock duration.
	 * @see AzureServiceConfig#validateLockDuration(int)
	 */
	public int getLockDuration() { return mLockDuration; }

	/**
	 * @return the browse partial file extension.
	 */
	public String getBrowsePartialExt() { return mBrowsePartialExt; }

	/**
	 * @return the maximum number of browsing threads.
	 */
	public int getBrowseMaxThreads() { return mBrowseMaxThreads; }

	/**
	 * @return Whether the Mkdir operation is allowed on this cloud.
	 */
	public boolean isMkdirAllowed() { return mMkdirAllowed; }

	/**
	 * @return Whether the Azure service provider supports the notion of symbolic links.
	 */
	public boolean isSymlinkSupport() { return mSymlinkSupport; }

    /**
     * @return the version associated with SAS signature.
     */
    public String getSasSignedVersion() { return mSasSignedVersion; }

    /**
     * @return the resource associated with SAS signature.
     */
    public String getSasSignedResource() { return mSasSignedResource; }

	/**
	 * @return the start of the validity period for the SAS signature.
	 */
	public String getSasSignedStart() { return mSasSignedStart; }

	/**
	 * @return the end of the validity period for the SAS signature.
	 */
	public String getSasSignedExpiry() { return mSasSignedExpiry; }

	/**
	 * @return the permissions associated with the SAS signature.
	 */
	public String getSasSignedPermissions() { return mSasSignedPermissions; }

	/**
	 * @return the identifier associated with the SAS signature.
	 */
	public String getSasSignedIdentifier() { return mSasSignedIdentifier; }

	/**
	 * @return the SAS signature.
	 */
	public String getSasSignedSignature() { return mSasSignedSignature; }
	
    @Override
    public AzureServiceConfig clone() {
        // super.clone copies fields shallowly; strings and primitives can be shared, but the
        // nested configs are mutable, so each copy gets its own.
        AzureServiceConfig result=(AzureServiceConfig) super.clone();
        result.mHttpConfig=mHttpConfig.clone();
        result.mTransferConfig=mTransferConfig.clone();
        return(result);
    }

    /**
     * Pushes the same update into the nested HTTP and transfer configs, which doUpdateFrom does
     * not touch.
     */
    protected void doUpdatedFrom(ConfigProps pOther) {
        mHttpConfig.updateFrom(pOther);
        mTransferConfig.updateFrom(pOther);
    }

    @Override
    public Properties toProperties() {
        // The nested configs' properties are merged into the same flat set after this class's own
        // keys.
        Properties result=super.toProperties();
        addAllProperties(mHttpConfig.toProperties(),result);
        addAllProperties(mTransferConfig.toProperties(),result);
        return(result);
    }

	/**
	 * @return the http config.
	 */
	public HttpClientConfig getHttpConfig() { return(mHttpConfig); }

    /**
     * @return the transfer config associated with these properties.
     */
    public TransferConfig getTransferConfig() { return(mTransferConfig); }	
	
    /**
     * -1 is the only value outside [15,60] that is kept, and it means an unlimited lock; 0, -5 and
     * 61 all become 60.
     */
    private int validateLockDuration(int pValue) {
    	// if -1, lock forever
    	if (pValue==-1) return -1;
    	// except for -1, the value must be in [15-60]
    	//  otherwise, value forced to 60s
    	if (pValue<15||pValue>60) return 60;
    	// all checks passed
    	return pValue;
    }

    /**
     * Returns the SAS query string.
     * If pIncludeSig is false, then "xxxxx" is used instead
     * of the actual signature.
	 * @param pIncludeSig adds the signature in the query string (if true).
	 * @return the SAS signature as expected in the URL, or null if there is no signature.
	 */
	public String getSharedAccessSignature(boolean pIncludeSig) {
		// The signature alone decides whether a SAS exists; the other SAS fields may still be
		// null.
		if (getSasSignedSignature()==null) return(null);
        // Parameters are always emitted in the order sv, sr, st, se, sp, si, sig; with pIncludeSig
        // false, sig becomes "xxxxx" so the string can be shown without the real signature.
        return(QueryOptions.toQueryString(true,new QueryOptions.KeyValue[] {
				new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("sv"),getSasSignedVersion()),
				new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("sr"),getSasSignedResource()),
				new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("st"),getSasSignedStart()),
				new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("se"),getSasSignedExpiry()),
				new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("sp"),getSasSignedPermissions()),
				new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("si"),getSasSignedIdentifier()),
				new QueryOptions.KeyValue(new QueryOptions.StringQueryOption("sig"),(pIncludeSig)?(getSasSignedSignature()):("xxxxx"))
				}));
	}

	/**
	 * @param pEndpoint the azure endpoint to set
	 */
	public void setAzureEndpoint(String pEndpoint) {
		mAzureEndpoint = pEndpoint;
	}	
	
	/**
	 * @param pVal the HttpsOnly boolean value to set
	 */
	public void setHttpsOnly(boolean pVal) {
		mHttpsOnly = pVal;
	}	

	/**
	 * @param pPort the HttpPort value to set
	 */
	public void setHttpPort(int pPort) {
		mHttpPort = pPort;
	}
	
	/**
	 * @param pPort the HttpsPort value to set
	 */
	public void setHttpsPort(int pPort) {
		mHttpsPort = pPort;
	}	
	
	/**
	 * @param pNb the BrowseMaxThreads value to set
	 */
	public void setBrowseMaxThreads(int pNb) {
		mBrowseMaxThreads = pNb;
	}
	
	/**
	 * @param pJobMaxRetryCount the jobMaxRetryCount to set
	 */
	public void setJobMaxRetryCount(int pJobMaxRetryCount) {
		mJobMaxRetryCount = pJobMaxRetryCount;
	}

	/**
	 * @param pApi the Azure API to set, BLOCK or PAGE.
	 */
	public void setAzureAPI(AzureApi pApi) {
		// A null argument is stored as the text "null", which getAzureAPI then rejects with an
		// exception.
		mAzureAPI = String.valueOf(pApi);
	}

	/**
	 * @param pMethod the PageLengthVerificationMethod to set.
	 */
	public void setPageLengthVerificationMethod(AzureApi.PageLengthVerificationMethod pMethod) {
		// A null argument is stored as "null", which getPageLengthVerificationMethod then rejects.
		mPageLengthVerificationMethod = String.valueOf(pMethod);
	}
}
