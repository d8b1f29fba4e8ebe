package solrafen.clouds.winazure.blob;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.clouds.winazure.blob.azure4j.AsBlobStorageRest;
import solrafen.clouds.winazure.blob.azure4j.BlobEntityIS;
import solrafen.clouds.winazure.blob.azure4j.MetaData;
import solrafen.clouds.winazure.blob.azure4j.PageRange;
import solrafen.clouds.winazure.blob.job.AzureRetryHandler;
import solrafen.clouds.winazure.blob.tx.AzureTxLogger;
import solrafen.frameworks.acl.Acl;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.browse.clouds.Browsable;
import solrafen.frameworks.config.ConfigProperties;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.httpclient.entity.MimeTypes;
import solrafen.frameworks.httpclient.tx.TxListener;
import solrafen.frameworks.io.FileInfo;
import solrafen.frameworks.io.PaddingInputStream;
import solrafen.frameworks.io.progress.ISProgressWatcher;
import solrafen.frameworks.io.progress.ProgressMonitoredIS;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.BaseJob;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.frameworks.job.WaitForAll;
import solrafen.frameworks.net.DnsUtils;
import solrafen.frameworks.net.util.HttpUtil;
import solrafen.frameworks.remote.IdAndKeyAuthProvider;
import solrafen.frameworks.remote.QueryOptions;
import solrafen.frameworks.remote.RemoteSession;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.job.BaseTransferJob;
import solrafen.frameworks.util.clock.Chrono;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.authenticate.Base64;
import org.soyatec.windowsazure.authenticate.SharedKeyCredentials;
import org.soyatec.windowsazure.authenticate.SharedKeyCredentialsWrapper;
import org.soyatec.windowsazure.blob.BlobType;
import org.soyatec.windowsazure.blob.IBlob;
import org.soyatec.windowsazure.blob.IBlobConstraints;
import org.soyatec.windowsazure.blob.IBlobContainer;
import org.soyatec.windowsazure.blob.IBlobProperties;
import org.soyatec.windowsazure.blob.IBlockBlob;
import org.soyatec.windowsazure.blob.IListBlobsResult;
import org.soyatec.windowsazure.blob.IListBlocksResult;
import org.soyatec.windowsazure.blob.IPageBlob;
import org.soyatec.windowsazure.blob.IPageRange;
import org.soyatec.windowsazure.blob.LeaseMode;
import org.soyatec.windowsazure.blob.internal.Blob;
import org.soyatec.windowsazure.blob.internal.BlobContainerRest;
import org.soyatec.windowsazure.blob.internal.BlobProperties;
import org.soyatec.windowsazure.blob.internal.BlockBlob;
import org.soyatec.windowsazure.blob.internal.ListBlobsResult;
import org.soyatec.windowsazure.blob.internal.PageBlob;
import org.soyatec.windowsazure.error.StorageErrorCode;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.error.StorageServerException;
import org.soyatec.windowsazure.internal.util.NameValueCollection;

public class AzureSession extends AbstractConnector<IBlobProperties, StorageException> 
                          implements RemoteSession.Capabilities, AzureConstants,
                                     Browsable<IBlobContainer, IBlobProperties, StorageException> {

	static final Logger sLog = LoggerFactory.getLogger(AzureSession.class);
	
	/**
	 * Largest page write in one request, 4 MiB = 4,194,304 bytes; uploadPage rejects larger sizes
	 * and uploadBlob splits page content into chunks of this size.
	 */
	public static final int MAXIMUM_PAGE_SIZE = 4*1024*1024;
	/**
	 * Block size uploadBlob uses when splitting, 100 MiB = 104,857,600 bytes; the L suffix makes
	 * the product a long.
	 */
	public static final long MAXIMUM_BLOCK_SIZE = 100*1024*1024L;
	public static final long MAXIMUM_PART_NUMBER = 50000;
	public static final long MAXIMUM_PAGES_NUMBER = Integer.MAX_VALUE;
	/**
	 * 50,000 blocks of 100 MiB each: 5,242,880,000,000 bytes.
	 */
	public static final long MAXIMUM_BLOCK_BLOB_SIZE = MAXIMUM_PART_NUMBER*MAXIMUM_BLOCK_SIZE;
	/**
	 * 1024*1024*1024 still fits in an int (1,073,741,824); multiplying by 1024L then switches to
	 * long, giving 1,099,511,627,776 bytes (1 TiB), which is also the allocation for page blobs of
	 * unknown size.
	 */
	public static final long MAXIMUM_PAGE_BLOB_SIZE = 1024*1024*1024*1024L;

    public static final int BLOB_NAME_MAX_CHARACTER_LENGTH = 1024;
    /**
     * Block-blob uploads up to this size (64 MiB = 67,108,864 bytes) go out in one setContents
     * request; larger ones are split into blocks.
     */
    public static final int MAXIMUM_SIZE_ONE_BLOCK = 64*1024*1024;
	
	/**
	 * Prefixes for the names of the upload and download progress watchers that
	 * createPerformanceLogName builds.
	 */
	static String c_PERF_PUT_LOG_PREFIX = "perf-put";
	static String c_PERF_GET_LOG_PREFIX = "perf-get";
	
    private static final String SOLRAFEN_FOLDER_SUFFIX_DEF = ".solrafen.dir";
    private static final String SOLRAFEN_FOLDER_SUFFIX_PROP = "solrafen.azure.folder.suffix";
    /**
     * Read once when the class loads; the system property solrafen.azure.folder.suffix overrides
     * the default. The suffix names the marker blob that stands for a directory, so directory
     * "docs/" is stored as "docs/" followed by the suffix.
     */
    static String SOLRAFEN_FOLDER_SUFFIX = ConfigProps.getStringProperty(System.getProperties(), 
                                                           SOLRAFEN_FOLDER_SUFFIX_PROP,
                                                           SOLRAFEN_FOLDER_SUFFIX_DEF);
    
    /**
     * Limits the transfer framework uses to plan multipart transfers, with one instance per API:
     * the block variant allows parts of differing size and up to 50,000 of them, and the page
     * variant caps parts and single puts at 4 MiB.
     */
    private static class AzureStorageSpec implements StorageSpec {
        private final boolean mBlockApi;
        AzureStorageSpec(boolean pBlockApi){
            mBlockApi = pBlockApi;
        }
        

        public boolean hasMultipartSupport() {
            return true;
        }
        
        public boolean isDynamicPartAllowed() {
            return mBlockApi;
        }

        /**
         * Any part of at least one byte is accepted; 512-byte alignment for pages is applied by
         * the upload methods.
         */
        public long getMinimumPartSize() {
            return 1;
        }
        
        /**
         * A single put may carry 64 MiB with the block API but only 4 MiB with pages.
         */
        public long getMaximumPutSize() {
            return mBlockApi ? MAXIMUM_SIZE_ONE_BLOCK : MAXIMUM_PAGE_SIZE;
        }

        public long getMaximumPartSize() {
            return mBlockApi ? MAXIMUM_BLOCK_SIZE : MAXIMUM_PAGE_SIZE;
        }
        public int getMaximumPartCount() {
            return mBlockApi ? 50000 : Integer.MAX_VALUE;
        }
        
        public long getMaximumFileSize() {
            return mBlockApi ? MAXIMUM_BLOCK_BLOB_SIZE : MAXIMUM_PAGE_BLOB_SIZE;
        }
    }
    /**
     * Shared by all sessions; getStorageSpec picks one according to the configured API.
     */
    private static StorageSpec  AZURE_BLOCKS_STORAGE_SPEC = new AzureStorageSpec(true);
    private static StorageSpec  AZURE_PAGES_STORAGE_SPEC = new AzureStorageSpec(false);
    
    
    /**
     * Null while disconnected, and checkConnected treats null as shut down. It is volatile so a
     * disconnect on one thread is seen by the others.
     */
    protected volatile AsBlobStorageRest mBlobStorage;
    
    /**
     * Receives the messages passed to comment() and is handed to each storage client that
     * createStorageAccess builds.
     */
    protected TxListener mTxLogger;
    
    private final IdAndKeyAuthProvider                  mAuthProvider;
    private final AzureServiceConfig                    mAzureConfig;
    /**
     * Built from this session's configuration; executeWithRetry wraps tasks with it.
     */
    private final AzureRetryHandler                     mJobRetryHandler;
    /**
     * Counter behind nextPerfId, shared by all sessions and changed only under the class lock.
     */
    private static int                                  sPerfInitId;


    /**
     * A null account name makes createAuthProvider load the credentials from the classpath.
     */
    public AzureSession(String pAccountName, String pAccountKey) {
    	this(createAuthProvider(pAccountName, pAccountKey));
    }

    /**
     * Builds an unconnected session: connect() must be called before storage operations, because
     * mBlobStorage stays null until then.
     */
    public AzureSession(IdAndKeyAuthProvider pAuthProvider) {
        sLog.info("\nConstructing Azure Session..");
        // The service is initialized before its configuration is read; the session keeps the
        // object returned by clone(), and its configure methods modify that object, not the
        // service's own configuration.
        AzureService.getService().initialize();
        mAzureConfig = AzureService.getService().getConfig().clone();
        mJobRetryHandler = new AzureRetryHandler(mAzureConfig);
    
        // The check comes after the configuration is set up, so a null provider still initializes
        // the service before the call fails.
        if (pAuthProvider == null) {
            throw new IllegalArgumentException("Null Auth Provider not allowed.");
        }

        mAuthProvider = pAuthProvider;
        if(mTxLogger == null) {
            mTxLogger = new AzureTxLogger();
        }
    }
    
    /**
     * Takes an existing session's credentials, optionally with other settings, and connects at
     * once; with a null pProps it shares the source session's configuration object.
     */
    public AzureSession(AzureSession pSession, AzureServiceConfig pProps) {
        sLog.info(".. Cloning AzureSession ..");
        if (pSession == null) {
            throw new IllegalArgumentException("Null azure session not allowed.");
        }
        mAuthProvider = pSession.mAuthProvider;
        mAzureConfig = pProps != null ? pProps : pSession.mAzureConfig;
        mJobRetryHandler = new AzureRetryHandler(mAzureConfig);
        connectStorage();
    }
    
    /**
     * With no access id, ClassPathS3AuthProvider is given this class and the AZU_* property names
     * so it can read the credentials; otherwise the id and key are used as given.
     */
    private static IdAndKeyAuthProvider createAuthProvider(String pAccessId, String pSecretKey) {
    	if(pAccessId == null) {
    	    return new IdAndKeyAuthProvider.ClassPathS3AuthProvider(AzureSession.class, 
    	          AZU_ACCESS_ID_PROP, AZU_SECRET_KEY_PROP, AZU_ACCESS_PROPERTIES);
    	}
    	return new IdAndKeyAuthProvider.BasicS3AuthProvider(pAccessId, pSecretKey);
	}

	/**
	 * Only AzureApi.BLOCK selects the block spec; any other API value gets the page spec.
	 */
	public StorageSpec getStorageSpec() {
        return getServiceConfig().getAzureAPI() == AzureApi.BLOCK ? AZURE_BLOCKS_STORAGE_SPEC : AZURE_PAGES_STORAGE_SPEC;
    }

    public AzureRetryHandler getJobRetryHandler() {
        return mJobRetryHandler;
    }
    
    protected ConfigProperties loadProperties(String pName) {
        return ConfigProps.loadFrom(getClass(), pName);
    }
    
    public AzureServiceConfig getServiceConfig() {
        return mAzureConfig;
    }
    
    /**
     * Overlays the given properties onto this session's configuration; null leaves it unchanged.
     */
    void addAllProperties(Properties pProperties) {
        if(pProperties == null){
            return;
        }
        mAzureConfig.updateFrom(new ConfigProps(pProperties));
    }

    /**
     * The URI host becomes the endpoint unless it is the default blob host, and the URI's query
     * options are merged into the configuration. A null URI does nothing.
     */
    public void configureFromUri(URI pURI) {
        if(pURI == null){
            return;
        }
        if(pURI.getHost() != null && !BLOB_DEFAULT_HOST_NAME.equals(pURI.getHost())) {
            mAzureConfig.setAzureEndpoint(pURI.getHost());
        }
        addAllProperties(QueryOptions.withURI(pURI));
    }
    
    public void configureFromAccess(AzureAccess pAccess){
        if(pAccess == null){
            return;
        }
        // Only key credentials supply a host: block and page access objects carry their own
        // endpoint, and other access kinds take it from the credentials. With SAS credentials the
        // host stays null and the endpoint is left as configured.
        String host = null;
        if(pAccess.getCredentials() instanceof AzureAccess.AzureKeyCredentials){
            if(pAccess instanceof AzureAccess.AzureBlockAccess || pAccess instanceof AzureAccess.AzurePageAccess) {
                host = pAccess.getStorageEndpoint();
            } else {
                host = ((AzureAccess.AzureKeyCredentials)pAccess.getCredentials()).getStorageEndpoint();
            }
        }
        if(host != null && !BLOB_DEFAULT_HOST_NAME.equals(host)) {
            mAzureConfig.setAzureEndpoint(host);
        }
        
        // A null API keeps the configured one.
        if(pAccess.getApi() != null){
            mAzureConfig.setAzureAPI(pAccess.getApi());
        }
        // For SAS credentials the 'spr' query parameter of the shared access URL is checked. Only
        // the exact value 'https', in any case, forces HTTPS, so 'https,http' leaves the setting
        // unchanged.
        if(pAccess.getCredentials() instanceof AzureAccess.AzureSasCredentials){
            AzureAccess.AzureSasCredentials sas = (AzureAccess.AzureSasCredentials)pAccess.getCredentials();
            URI uri = URI.create(sas.getSharedAccessUrl());
            Properties props = QueryOptions.withRawQuery(uri.getRawQuery());
            if("https".equalsIgnoreCase(props.getProperty("spr"))) {
                mAzureConfig.setHttpsOnly(true);
            }
        }
    }
    
    /**
     * Writes the message to the transaction logger when one is set, and also to the info log;
     * String.valueOf turns a null message into "null".
     */
    void comment(Object pMessage) {
        if (mTxLogger != null) {
            mTxLogger.comment(String.valueOf(pMessage));
        }
        if(sLog.isInfoEnabled()){
            sLog.info(String.valueOf(pMessage));
        }
    }
  
    public static String format(String pContainer, String pBlob){
        return "container [" + pContainer + "], blob [" + pBlob + "]";
    }
    
    /**
     * Builds a storage client without connecting it. The access id also serves as the account name
     * and must be non-empty, or IllegalStateException is thrown.
     */
    protected AsBlobStorageRest createStorageAccess() {
        String accountName = mAuthProvider.getAccessId();
        if (accountName == null || accountName.length() <= 0 ) {
            sLog.error("No accessId provided: check your classpath.");
            throw new IllegalStateException("No accessId provided.");
        }
        sLog.trace("Got accesId: <" + accountName + ">.");
       
        if(mAzureConfig.getSasSignedSignature() != null && sLog.isDebugEnabled()) {
            sLog.debug("Using Shared Access Signature.");
        }
        // Path-style addressing is forced when the account name is not a valid DNS label, since it
        // could not then form part of a host name.
        boolean usePathStyle = mAzureConfig.isUriPathStyle();
        if(!DnsUtils.isNameValidDNSLabel(accountName)) {
            usePathStyle = true;
        }

        String result;
        String endPoint = mAzureConfig.getAzureEndpoint();
        boolean useHttps = mAzureConfig.isHttpsOnly();
        String sport = "";
		if(useHttps){
		    int port = mAzureConfig.getHttpsPort();
		    if(port != 443) {
		        sport = ":" + port;
		    }
		} else {
		    int port = mAzureConfig.getHttpPort();
		    if(port != 80) {
		        sport = ":" + port;
		    }
        }
        result = (useHttps ? "https" : "http") +
                   "://" +
                   endPoint +
                   sport +
                   "/";
        if (sLog.isDebugEnabled()) {
            sLog.debug("using account [" + accountName + "], end-point [" + result + "], usePathStyle [" + usePathStyle + "]");
        }
        // The credentials combine the access id, the secret key and the configured shared access
        // signature, so SAS and key access go through the same client.
        return new AsBlobStorageRest(mAzureConfig,
                						 URI.create(result), 
                						 usePathStyle, 
                						 accountName, 
                						 AsBlobStorageRest.createCredentials(mAuthProvider.getAccessId(), 
                						                               mAuthProvider.getSecretKey(), 
                						                               mAzureConfig.getSharedAccessSignature(true)), 
                						 mTxLogger);
    }
    
    /**
     * False when disconnected; otherwise the client decides.
     */
    boolean isCopySupported(){
        if(mBlobStorage == null){
            return false;
        }
        return mBlobStorage.isCopySupported();
    }
    
    /**
     * Needs a connected session. Only SAS credentials limit writing: the signed permissions must
     * contain both "w" and "d", so "rwdl" allows writing and "rl" or "rwl" does not. Null
     * permissions or plain key credentials allow it.
     */
    boolean isWriteAllowed() {
        SharedKeyCredentials sk = mBlobStorage.getCredentials();
        if(sk instanceof SharedKeyCredentialsWrapper) {
            String rwdl = ((SharedKeyCredentialsWrapper)sk).getShareAccessUrl().getSignedPermissions();
            if(rwdl != null && (! rwdl.contains("w") || ! rwdl.contains("d"))){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Reports only whether a client is held; no request is sent, so an unreachable service is not
     * detected here.
     */
    public boolean isConnected(){
        try{
            checkConnected();
            return true;
        } catch (Throwable t){
            return false;
        }
    }
    
    /**
     * Replaces any current client with a fresh one from createStorageAccess and connects it; both
     * connect() and the cloning constructor use it.
     */
    private void connectStorage(){
        mBlobStorage = createStorageAccess();
        mBlobStorage.connect();
    }
    
    /**
     * The superclass connects first, and the storage client is created afterward.
     */
    public void connect() throws Exception{
    	super.connect();
    	connectStorage();
    }
    
    /**
     * When already disconnected it returns true without calling the superclass, so repeated calls
     * are harmless. Otherwise the client is disconnected and cleared before the superclass result
     * is returned.
     */
    public boolean disconnect(){
        if(mBlobStorage == null){
            return true;
        }
        sLog.info("Disconnecting.");
        mBlobStorage.disconnect();
        mBlobStorage = null;
    	return super.disconnect();
    }
        
    /**
     * Guard used by most operations; the only state it checks is whether a client is held.
     */
    void checkConnected() throws IOException {
    	if(mBlobStorage == null){
    		throw new IOException("Windows Azure Service has been shutdown.");
    	}
    }
    
    int getListChunkSize() {
        return mAzureConfig.getListChunkSize();
    }
    
    public int getJobsMaxRetryCount(){
        return mAzureConfig.getJobMaxRetryCount();
    }
    
    public String getPartialExt(){
        return mAzureConfig.getBrowsePartialExt();
    }
    
    /**
     * An empty partial extension means no name counts as partial, and a null key is never partial.
     */
    public boolean isPartialFileName(String pKey){
        String partialExt =  getPartialExt(); 
        return partialExt.length() > 0 && pKey != null && pKey.endsWith(partialExt);
    }

	/**
	 * Always checks the container and creates it when it is absent, whatever status check is
	 * configured.
	 */
	public IBlobContainer createBucket(String pBucketName, String pLocation, Map<String, Object> pMetaData, Acl pAcl) 
	        throws IOException, StorageException {
	    return ensureContainer(pBucketName, pMetaData, pAcl, ContainerStatusCheck.STATUS);
	}
	/**
	 * Lists the whole container flat, with a complete listing, to test whether it is empty.
	 * Without pForce, any blob or prefix makes the call throw; with pForce the container is
	 * deleted regardless.
	 */
	public void deleteBucket(String pContainerName, boolean pForce) throws IOException, StorageException{
	    checkConnected();
	    AzureBrowseResult abr = listBucket(pContainerName, null, false, true, null, getListChunkSize(), true);
	    if(abr.getObjects().length <= 0 && abr.getCommonPrefixes().length <= 0 || pForce){
	        mBlobStorage.deleteContainer(pContainerName);
	    } else {
	        throw new StorageException("Cannot delete <" + pContainerName + ">: not empty");
	    }
	}
	/**
	 * Returns the containers as an array, in the order the client lists them.
	 */
	public IBlobContainer[] listBuckets() throws IOException, StorageException {
	    checkConnected();
	    List<IBlobContainer> result = mBlobStorage.listBlobContainers();
	    return result.toArray(new IBlobContainer[result.size()]);
	}
	
	/**
	 * Names longer than 1024 characters are only logged; the value is returned unchanged and the
	 * request goes ahead.
	 */
	private Browsable.BucketAndKey checkNames(Browsable.BucketAndKey pBn){
	    if(pBn != null && pBn.getKey() != null && pBn.getKey().length() > BLOB_NAME_MAX_CHARACTER_LENGTH){
	        sLog.warn("File name too long for [" + format(pBn.getBucket(), pBn.getKey()) + "]");
	    }
	    return pBn;
	}
	
    public BucketAndKey getBucketAndKey(URI pURI, boolean pAllowNoBucket, boolean pAllowEmptyKey) {
        return checkNames(Browsable.Helper.getBucketAndKey(pURI, pAllowNoBucket, pAllowEmptyKey));
    }
    
    /**
     * Needs both a container and a non-empty blob name in the URI.
     */
    Browsable.BucketAndKey getContainerAndName(URI pURI) {
        return getBucketAndKey(pURI, false, false);
    }
    
    /**
     * How ensureContainer treats the container: NONE returns a reference without checking it, and
     * STATUS checks that it exists and creates it when it is missing.
     */
    enum ContainerStatusCheck {
        NONE, STATUS
    }
    
    /**
     * Matches the configured text against the enum names, ignoring case, so "status" gives STATUS;
     * text that matches neither name gives null.
     */
    private ContainerStatusCheck getContainerStatusCheck(){
        String check = mAzureConfig.getCheckBucketStatus();
        for(ContainerStatusCheck c : ContainerStatusCheck.values()){
            if(c.name().equalsIgnoreCase(check)) {
                return c;
            }
        }
        
        return null;
    }

    /**
     * Uses the status check from the configuration.
     */
    public BlobContainerRest ensureContainer(String pContainerName, Map pContainerMetaData, Acl pAcl) 
            throws IOException, StorageException {
    	return ensureContainer(pContainerName, pContainerMetaData, pAcl, getContainerStatusCheck());
    }
    
    
    BlobContainerRest ensureContainer(String pContainerName, 
    								  Map pContainerMetaData, 
    								  Acl pAcl, 
    								  ContainerStatusCheck check) 
    		throws IOException, StorageException {
    	checkConnected();
    	// The volatile field is read once into a local, so a concurrent disconnect cannot swap the
    	// client in the middle of the call.
    	AsBlobStorageRest storage = mBlobStorage;
    	BlobContainerRest result = storage.getBlobContainer(pContainerName);
    	switch(check) {
    	case NONE:
    		return result;
    	case STATUS:
    		if (!result.isContainerExist()) {
    			// A null ACL uses AzureAcl.DEFAULT_ACL; any other ACL must be an AzureAcl, because
    			// it is cast to read its access control list.
    			boolean created = result.create(MetaData.toNameValueColl(pContainerMetaData),
    			                                pAcl == null ? AzureAcl.DEFAULT_ACL : ((AzureAcl)pAcl).getAccessControlList());
    			// A failed create is reported together with the container's last status.
    			if (!created) {
    				throw new StorageException("Couldn't create container: " + pContainerName +
    					", reason: " + result.getLastStatus());
    			}
    		}
    		return result;
    	}
    	throw new IllegalArgumentException("Unknown status check!");
    }

    /**
     * Reports a finished request to the client for transfer accounting; nothing is reported after
     * a disconnect or while the client is not connected.
     */
    private void httpRequestFinished(Long pSize){
        if(mBlobStorage != null && mBlobStorage.isConnected()){
            mBlobStorage.transferFinished(pSize);
        }
    }
    /**
     * Executes the given task with retry semantic.
     * 
     * @return result of task
     * 
     * @throws IOException
     */
	<V> V executeWithRetry(final Callable<V> pAzuTask) throws IOException, StorageException {
    	// A null task gives null without running anything.
    	if(pAzuTask == null){
    		return null;
    	}
    	if(sLog.isTraceEnabled()){
    		sLog.trace("Execute with retry with: " + pAzuTask);
    	}
    	// httpRequestFinished runs in a finally block inside the wrapper, so it is called after
    	// each attempt the retry handler makes, whether or not that attempt succeeds.
    	Callable<V> reportingTask = new Callable<V>() {
    		public V call() throws Exception{
    			try {
    				return pAzuTask.call();
    			} finally {
    				httpRequestFinished(null);
    			}
    		}
    	};
    	// BaseJob.asCallable combines the wrapper with this session's retry handler, which governs
    	// the retries.
    	Callable<V> task = BaseJob.asCallable(reportingTask, getJobRetryHandler());
        try {
        	return task.call();
        } catch(Throwable e) {
        	// Only one level of ExecutionException is unwrapped. IOException and StorageException
        	// pass through unchanged, and anything else, errors included, is wrapped in a
        	// StorageException.
        	if(e instanceof ExecutionException) {
        		e = e.getCause();
        	}
        	if(e instanceof IOException) {
        		throw (IOException)e;
        	} else if(e instanceof StorageException) {
        		throw (StorageException)e;
        	}
        	throw new StorageException(e);
        }
    }

    /**
     * Hands the job to the session's executor; a null executor means it was never set or the
     * session has ended.
     */
    public Future<AsJob<?>> submit(AsJob<?> pTransferJob) {
        if(getExecutor() == null) {
            throw new IllegalStateException("No executor: executor not set or session already terminated");
        }
        return getExecutor().submit(pTransferJob);
    }

    /**
     * Synchronized so that no two threads get the same id.
     */
    private static synchronized int nextPerfId(){
        return sPerfInitId++;
    }
    
    /**
     * Made of the prefix, the thread name and an id, so the first name built on thread main is
     * "perf-put-main-0".
     */
    String createPerformanceLogName(String pPrefix){
        return pPrefix + "-" + Thread.currentThread().getName() + "-" + nextPerfId();
    }
    
    /**
     * The content type is chosen by MimeTypes from the blob name alone; null or empty names are
     * rejected.
     */
    BlobProperties createBlobProperties(String pBlobName,  Map pMetaData){
    	if (pBlobName == null) {
    		throw new IllegalArgumentException("Null blob name not allowed.");
    	}
    	if (pBlobName.length() == 0) {
    		throw new IllegalArgumentException("Empty blob name not allowed.");
    	}
    	BlobProperties result = new BlobProperties(pBlobName);
        result.setContentType(MimeTypes.getInstance().getMimetype(pBlobName));
    	if(pMetaData != null){
    		result.setMetadata(MetaData.toNameValueColl(pMetaData));
    	}
    	return result;
    }
    
    public FileInfo getFileInfo(URI pURI) throws IOException, StorageException{
        BucketAndKey nfo = getContainerAndName(pURI);
        return getFileInfo(nfo.getBucket(), nfo.getKey());
    }
    
    /**
     * A key ending with '/' names a directory.
     */
    private boolean isDirectory(String pKey){
        return pKey.endsWith("/");
    }

    /**
     * Returns null when no properties are found; a missing last-modified time gives 0.
     */
    public FileInfo getFileInfo(String pContainer, String pBlobName) throws IOException, StorageException{
        if(sLog.isDebugEnabled()) {
            sLog.debug("Getting file info for [" + format(pContainer, pBlobName) + "]");
        }
        IBlobProperties infos = getObjectProperties(pContainer, pBlobName);
        if (infos == null) {
            return null;
        }
        long lastMod = infos.getLastModifiedTime() != null ? infos.getLastModifiedTime().getTime() : 0L;
        // A length recorded in the metadata replaces the stored size, as checkSpecialFiles also
        // does for page blobs; a negative value means no length is recorded, and the blob's
        // content length is used instead.
        long length = MetaData.getContentLength(infos.getMetadata());
        if (length < 0) {
        	length = infos.getContentLength();
        }
        // Directories get a FileInfo without a length.
        FileInfo.Default d = isDirectory(infos.getName()) ? new FileInfo.Default(lastMod)
                                               : new FileInfo.Default(lastMod, length);
        // The stat times are read from the blob metadata.
        d.setStatTimes(StorageMetaData.fromMetaData(MetaData.toStatTimes(infos.getMetadata())));
        return d;
    }
    
    /**
     * Null or empty names give null without any request. A name ending with '/' is looked up as
     * its folder marker, so "docs/" becomes "docs/" followed by SOLRAFEN_FOLDER_SUFFIX.
     */
    public IBlobProperties getObjectProperties(String pContainer, String pBlobName) throws IOException, StorageException{
    	if ((pBlobName == null) || pBlobName.isEmpty()) {
    		return null;
    	}
		checkConnected();
		IBlobProperties result = null;
		boolean retrying = true;
		int execCount = 0;
		BlobContainerRest srcCont = mBlobStorage.getBlobContainer(pContainer);
		        if(pBlobName.endsWith("/")){
		            pBlobName += SOLRAFEN_FOLDER_SUFFIX;
		        }
		// Recoverable errors are retried at once, with no pause, for at most getJobsMaxRetryCount
		// attempts. With a count of 3, failures on attempts 1 and 2 are retried and a failure on
		// attempt 3 is thrown; a count of 1 or less allows a single attempt.
		while(retrying) {
			try {
				++execCount;
				result = srcCont.getBlobProperties(pBlobName);
				retrying = false;
			}
			catch(StorageException se) {
				if(!((execCount < getJobsMaxRetryCount()) &&
					AzureErrors.isRecoverable(se))) {
					throw se;
				}
			}
		}

    	return result;
    }
    

    /**
     * Acquires a lease of the configured duration and returns its id. A 409 conflict, such as
     * another lease already being held, gives null; other errors are thrown.
     */
    public String lockBlob(String pContainer, IBlobProperties pProps) 
            throws StorageException {
        
        if(sLog.isDebugEnabled()) {
            sLog.debug("Trying to acquire lock on file " + format(pContainer, pProps.getName()));
        }
        BlobContainerRest cont = mBlobStorage.getBlobContainer(pContainer);
        NameValueCollection coll = new NameValueCollection();
        coll.put("x-ms-lease-duration", getServiceConfig().getLockDuration());
        try{
            return cont.leaseBlob(pProps, LeaseMode.Acquire, coll);
        } catch (StorageException e){
            if(e.getStatusCode() == 409){
                return null;
            }
            throw e;
        }
    }
    
    /**
     * Releases the lease named by pLease; a 409 conflict is ignored, and other errors are thrown.
     */
    public void unlockBlob(String pContainer, IBlobProperties pProps, String pLease) 
            throws StorageException {
        
        BlobContainerRest cont = mBlobStorage.getBlobContainer(pContainer);
        NameValueCollection coll = new NameValueCollection();
        coll.put("x-ms-lease-id", pLease);
        try{
            cont.leaseBlob(pProps, LeaseMode.Release, coll);
        } catch (StorageException e){
            if(e.getStatusCode() == 409){
                return;
            }
            throw e;
        }
    }
	
	/**
	 * The thread count comes from the configured browse maximum.
	 */
	protected JobExecutor createBrowseExecutor(){
		return new ThreadedJobExecutor(-1, "azu-browse-exe", mAzureConfig.getBrowseMaxThreads());
	}
	
	/**
	 * The executor is created first, so that doGetObjectsProperties and the browse session can
	 * submit work to it.
	 */
	public BrowseSession createBrowseSession() {
		getOrCreateBrowseExecutor();
		return new AzureBrowseSession(this);
	}

    public RemoteSession.Capabilities getCapabilities() {
        return this;
    }

    public boolean supportMetadata() {
        return true;
    }
    
    public boolean hasMultipartUploadSupport() {
        return true;
    }

    /**
     * Deleting a partial file with pAbortUploads also deletes the blob named without the partial
     * extension, ignoring any error from that step. The name itself is deleted next, and a 404 is
     * not treated as an error.
     */
    public void deleteObject(String pContainer, String pBlobName, boolean pAbortUploads) 
 	        throws IOException, StorageException {
        
        if (sLog.isInfoEnabled()) {
            sLog.info("Deleting [" + format(pContainer, pBlobName) + "]");
        }
        checkConnected();
        BlobContainerRest c = mBlobStorage.getBlobContainer(pContainer);
		if (isPartialFileName(pBlobName) && pAbortUploads) {
			try {
				c.deleteBlob(pBlobName.substring(0, 
                                                 pBlobName.length() - getPartialExt().length()));
			} catch (Exception e) {
				// Ignore
			}
		}
		try {
			c.deleteBlob(pBlobName);
		} catch(StorageException st) {
			if(st.getStatusCode() == 404) {
                // A missing "x/" may exist as its folder marker, which is deleted instead; if that
                // also fails, the call still returns quietly.
                if (pBlobName.endsWith("/")) {
                    try {
                        c.deleteBlob(pBlobName + SOLRAFEN_FOLDER_SUFFIX);
                        return;
                    } catch (Exception e) {
                        // Ignore
                    }
                }
				if (sLog.isDebugEnabled()) {
					sLog.debug("No blob found for [" + format(pContainer, pBlobName) + "], ignoring.");
				}
				return;
			}
			throw st;
		}
	}
    
    /**
     * Aborts related uploads by default.
     */
    public void deleteObject(String pContainer, String pBlobName) throws IOException, StorageException {
        deleteObject(pContainer, pBlobName, true);
    }

	/**
	 * Flat listing of every blob under the prefix, without metadata, completed in full.
	 */
	public IBlobProperties[] listObjects(String pContainerName, String pPrefix) 
			throws IOException, StorageException {
		AzureBrowseResult result = listContainerContent(pContainerName, pPrefix, true, false, false, null, getListChunkSize(), true);
		return result.getObjects();
	}

	/**
	 * Uses a listing of at most one result to check whether anything lies under the key as a
	 * directory; a null or empty bucket gives false.
	 */
	public boolean directoryExists(String pBucket, String pKey) throws IOException, StorageException {
		if(pBucket == null || pBucket.length() == 0) {
			return false;
		}
		if(pKey == null){
			pKey = "";
		}
		// The key is normalised to a directory prefix. For example, "a/b.solrafen.dir" becomes "a/b"
		// and is searched as "a/b/", while "/" or an empty key means the container root.
		if (pKey.endsWith(SOLRAFEN_FOLDER_SUFFIX)) {
			pKey = pKey.substring(0, pKey.length() - SOLRAFEN_FOLDER_SUFFIX.length());
		}
		if(pKey.equals("/")){
			pKey = "";
		}
		String key = pKey;
		if (key.length() > 0 && !key.endsWith("/")) {
			key += "/";
		}
		checkConnected();
		BlobContainerRest container = mBlobStorage.getBlobContainer(pBucket);
		IListBlobsResult result = null;
		try {
			result = container.listBlobs(key, true, 1, false, false, true, null, false);
		} catch (StorageException se) {
			// A 404 means the container is missing, so nothing under it can exist.
			if(se.getStatusCode() == 404) {
				return false;
			}
			throw se;
		}
		// For the container root, any listing that succeeds counts as existing, even an empty one.
		if(pKey.length() == 0){
			return true;
		}
		// Otherwise a single blob or sub-prefix under "key/" is enough.
		return (result.getBlobsProperties().size() > 0) || (result.getCommonPrefixs().size() > 0);
	}

	/**
	 * Lists one level below the directory. "a/b" becomes "a/b/", so a name such as "a/bc" is not
	 * matched; a null or empty path lists the container root.
	 */
	public AzureBrowseResult listDirectory(String pContainerName, 
								  String pDirPath, 
								  boolean pMetadata,
								  boolean pPartial,
								  String pMarker, 
								  int pMaxKeys,
								  boolean pCompleteList) throws IOException, StorageException {

		if (pDirPath != null && pDirPath.length() > 0 && !pDirPath.endsWith("/")) {
			pDirPath += "/";
		}
		return listContainerContent(pContainerName, pDirPath, false, pMetadata, pPartial, pMarker, pMaxKeys, pCompleteList);
	}

	/**
	 * Flat listing under a raw prefix, with sub-directories included.
	 */
	public AzureBrowseResult listBucket(String pContainerName, 
    		String pPrefix, 
    		boolean pMetadata,
    		boolean pPartial,
    		String pMarker,
    		int pMaxKeys,
    		boolean pCompleteListing) 
    		throws IOException, StorageException {
        return listContainerContent(pContainerName, pPrefix, true, pMetadata, pPartial, pMarker, pMaxKeys, pCompleteListing);
	}
	
	/**
	 * Adjusts the listed entries in place before they are returned. The loop runs backward, so
	 * removing entry i does not shift the entries not yet visited.
	 */
	private void checkSpecialFiles(String pContainerName, IListBlobsResult pBlobs) throws IOException, StorageException {
        List<IBlobProperties> list = pBlobs.getBlobsProperties();
        for(int i = list.size() - 1; i >= 0; --i) {
        	IBlobProperties b = list.get(i);
        	// A zero-length block blob without an ETag gets the partial extension added to its
        	// name, so isPartialFileName then reports it as partial.
        	if(b.getBlobType() == BlobType.BlockBlob &&
        	   b.getContentLength() == 0 &&
        	   b.getETag() == null){
        	    String partialExt = getPartialExt();
        	    if(partialExt != null){
        	        ((BlobProperties)b).setName(b.getName() + partialExt);
        	    }
        	}
        	// For page blobs, whose stored size is a whole number of 512-byte pages, the real
        	// length is restored as configured: NONE skips this step, any other method uses a
        	// length found in the metadata, and FULL falls back to the page ranges.
        	if (b.getBlobType() == BlobType.PageBlob) {
        		AzureApi.PageLengthVerificationMethod method = 
        				getServiceConfig().getPageLengthVerificationMethod();
        		if(method != AzureApi.PageLengthVerificationMethod.NONE) {
        			// When the listing carries no metadata, the properties are fetched with one
        			// extra request per page blob.
        			IBlobProperties infos = b.getMetadata() == null ? 
        					getObjectProperties(pContainerName, b.getName()) : b;
        			if (infos != null) {
        				long length = MetaData.getContentLength(infos.getMetadata());
        				if (length > 0) {
        					((BlobProperties)b).setContentLength(length);
        				}
        				else if(method == AzureApi.PageLengthVerificationMethod.FULL){
							// Only the first range is used, and only when it starts at 0: a first
							// range from 0 to 1023 gives a length of 1024.
							List<IPageRange> ranges = getPageRegions(pContainerName, b.getName());
							if(ranges != null && ranges.size() > 0
		        				&& ranges.get(0).getStartOffset() == 0){
								long lastByte = ranges.get(0).getEndOffset();
		        				((BlobProperties)b).setContentLength(lastByte + 1);
        					}
        				}
        			}
        		}
        	}
        	// Folder marker blobs are turned back into directory entries. For example,
        	// "photos/.solrafen.dir" is listed as "photos/", and a marker with nothing before the
        	// suffix is dropped from the results.
        	if(b.getName().endsWith(SOLRAFEN_FOLDER_SUFFIX)) {
        	    String realName = b.getName().substring(0, b.getName().length() - SOLRAFEN_FOLDER_SUFFIX.length());
        	    if (realName.length() == 0) {
        	        list.remove(i);
        	    } else if (realName.endsWith("/")) {
        	        ((BlobProperties)b).setName(realName);
        	    }
        	}
        }
    }
	
	/**
	 * Fetches properties for a batch of listed entries on one browse thread and copies their
	 * metadata into the listed objects, which are changed in place.
	 */
	class HeadJob extends BaseTransferJob<Void>{
	    private final String mBucket;
	    private List<IBlobProperties> mFiles = new ArrayList<>();
	    
	    HeadJob(String pBucket){
	        mBucket = pBucket;
	    }
	    
	    protected void runImpl() throws Throwable{
	        for(IBlobProperties so : mFiles){
	            IBlobProperties s = getObjectProperties(mBucket, so.getName());
	            // An entry whose properties are not found keeps its current metadata.
	            if(s != null) {
	                so.setMetadata(s.getMetadata());
	            }
	        }
	    }
	    
	    void addFileToHead(IBlobProperties pFile){
	        mFiles.add(pFile);
	    }

		@Override
		public Void getResult() {
			return null;
		}
	}
	/**
	 * Spreads the files round-robin over the jobs, runs them on the browse executor and waits for
	 * all of them. The job count is the browse maximum minus two, or the full maximum when that
	 * would be under 2: 10 threads give 8 jobs, and 3 threads give 3.
	 */
	protected void doGetObjectsProperties(String pBucket, IBlobProperties[] pFiles) 
	        throws IOException, StorageException{
	    if(pFiles == null || pFiles.length == 0){
	        return;
	    }
	    JobExecutor exec = getOrCreateBrowseExecutor();
	    int maxThreads =  getServiceConfig().getBrowseMaxThreads() - 2;
        if(maxThreads < 2){
            maxThreads = getServiceConfig().getBrowseMaxThreads();
        }
	    HeadJob[] heads = new HeadJob[maxThreads];
	    int count = 0;
	    for(IBlobProperties so : pFiles) {
	        // File k goes to job k % maxThreads, so with 8 jobs, file 9 shares job 1 with file 1.
	        int jobIndex = count % maxThreads;
            HeadJob head = heads[jobIndex];
	        if(head == null){
	            heads[jobIndex] = new HeadJob(pBucket);
	            head = heads[jobIndex];
	        }
	        ++count;
	        head.addFileToHead(so);
	    }
        // With fewer files than jobs, the array is cut to the file count so WaitForAll sees no
        // empty slots; 5 files with 8 jobs keep jobs 0 to 4.
        if(count < maxThreads){
            HeadJob[] tmp = new HeadJob[count];
            System.arraycopy(heads, 0, tmp, 0, count);
            heads = tmp;
        }
        if(heads.length > 0){
            for(HeadJob job : heads){
                if(job != null){
                    exec.submit(job);
                }
            }
            WaitForAll wfa = new WaitForAll(heads);
            wfa.run();
            // An IOException or StorageException from a job is rethrown unchanged; anything else
            // is wrapped in an IOException that keeps it as the cause.
            if(wfa.getError() != null){
                if(wfa.getError() instanceof IOException){
                    throw (IOException)wfa.getError();
                } else if(wfa.getError() instanceof StorageException) {
                    throw (StorageException)wfa.getError();
                } else {
                    IOException io = new IOException("Failed getting files properties: " + wfa.getError());
                    io.initCause(wfa.getError());
                    throw io;
                }
            }
        }
	}
    /**
     * Builds one property object per prefix name and fills in its metadata through the parallel
     * lookup; prefixes ending with '/' are looked up through their folder marker.
     */
    protected IBlobProperties[] doGetObjectsProperties(String pBucketName, String[] pPrefixes) 
    		throws IOException, StorageException{
        
        if(pPrefixes == null || pPrefixes.length == 0){
            return new IBlobProperties[0];
        }
        IBlobProperties[] result = new IBlobProperties[pPrefixes.length];
        for(int i = 0; i < result.length; ++i) {
            result[i] = createBlobProperties(pPrefixes[i], null); 
        }
        doGetObjectsProperties(pBucketName, result);
        return result;
    }
	
	/**
	 * Shared by listBucket, listDirectory and listObjects. A true pIncludeSubDirectories gives a
	 * flat listing; the value is passed inverted to listBlobs, so false gives a one-level listing.
	 */
	protected AzureBrowseResult listContainerContent(String pContainerName, 
			  String pPrefix, 
			  boolean pIncludeSubDirectories,
			  boolean pMetadata, 
			  boolean pPartial,
			  String pMarker, 
			  int pMaxKeys,
			  boolean pCompleteListing) throws IOException, StorageException {
    	if(sLog.isInfoEnabled()){
    		sLog.info("Listing container [" + pContainerName +
    				"], prefix [" + pPrefix +
    				"], sub-dir [" + pIncludeSubDirectories +
    				"], meta [" + pMetadata +
    				"], partial [" + pPartial +
    				"], marker [" + pMarker +
    				"], max-keys [" + pMaxKeys +
    				"], complete [" + pCompleteListing + "]");
    	}
		if(pPrefix == null){
			pPrefix = "";
		}
		// For partial listings, a prefix that names a partial file is cut back to its base name,
		// so both the base blob and its partial form match the prefix.
		if(pPartial && isPartialFileName(pPrefix)) {
		    pPrefix = pPrefix.substring(0, pPrefix.length() - getPartialExt().length());
		}
		checkConnected();
		// Local copy of the client, so a concurrent disconnect cannot change it in the middle of
		// the call.
		AsBlobStorageRest storage = mBlobStorage;
		BlobContainerRest container = storage.getBlobContainer(pContainerName);
		IListBlobsResult result = container.listBlobs(pPrefix, 
				!pIncludeSubDirectories, 
				pMaxKeys,
				false,
				pMetadata,
				pPartial,
				pMarker,
				pCompleteListing);

		checkSpecialFiles(pContainerName, result);
		// When metadata is requested, each common prefix is also looked up and appended to the
		// objects, so directories appear both as prefixes and as objects. The rebuilt result keeps
		// the prefixes and the next marker.
		if(pMetadata && result.getCommonPrefixs().size() > 0){
			IBlobProperties[] dirs = doGetObjectsProperties(pContainerName, result.getCommonPrefixs().toArray(new String[0]));
			int len = result.getBlobsProperties().size() + dirs.length;
			List<IBlobProperties> objs = new ArrayList<IBlobProperties>(len);
			objs.addAll(result.getBlobsProperties());
			objs.addAll(Arrays.asList(dirs));
			result = new ListBlobsResult(objs, result.getCommonPrefixs(), result.getNextMarker());
		}
		
		return new AzureBrowseResult(result);
    }
	
	/**
	 * Returns a page blob reference after making sure the container exists; no blob is created.
	 */
	public IBlob getPageBlob(URI pURI, 
			Map pContainerMetaData,
			AzureAcl pContainerAcl,
			Map pMetaData, 
			long pSize) throws IOException, StorageException {
		Browsable.BucketAndKey containerAndKey = getContainerAndName(pURI);
		return createBlob(containerAndKey.getBucket(), pContainerMetaData, pContainerAcl, containerAndKey.getKey(), pMetaData, pSize, false, false);
	}
	
	/**
	 * Replaces the blob's properties with ones rebuilt from its name and pMetaData, so the content
	 * type is derived from the name again. A null blob does nothing.
	 */
	public void setBlobProperties(IBlob pBlob, Map pMetaData) throws StorageException {
	    if(pBlob == null){
	        return;
	    }
	    if (sLog.isDebugEnabled()) {
            sLog.debug("Setting blob properties for [" + format(pBlob.getContainerName(), pBlob.getName()) + "]");
        }
	    pBlob.setProperties(createBlobProperties(pBlob.getName(), pMetaData));
	}
	
	/**
	 * Builds the blob properties from the name and metadata, then delegates.
	 */
	IBlob createBlob(String pContainer, 
					 Map pContainerMetaData,
					 AzureAcl pContainerAcl,
					 String pBlobName, 
					 Map pMetaData, 
					 long pSize, 
					 boolean pIsBlock,
					 boolean pPageCreate) 
			throws IOException, StorageException {
		return createBlob(pContainer, pContainerMetaData, pContainerAcl, createBlobProperties(pBlobName, pMetaData), pSize, pIsBlock, pPageCreate);
	}
    
	IBlob createBlob(String pContainer, 
					 Map pContainerMetaData,
					 Acl pContainerAcl,
					 IBlobProperties pBlobProperties, 
					 long pSize,
					 boolean pIsBlock,
					 boolean pPageCreate)
		throws IOException, StorageException {
		String blobType = pIsBlock ? "BlockBlob" : "PageBlob";
		if (sLog.isDebugEnabled()) {
			String pgCreate = pIsBlock ? "" : "], page create [" + pPageCreate;
			sLog.debug("Creating [" + blobType + "], to: [" + format(pContainer, pBlobProperties.getName()) + 
					pgCreate + 
					"] container-meta-data ["+ pContainerMetaData +
					"] container-acl [" + pContainerAcl + 
					"] meta-data [" + pBlobProperties.getMetadata() + 
					"]");
		}
		checkConnected();
		// The container is checked or created, according to the configured status check, before
		// the blob is touched. As an example of the page sizing below, a pSize of 1000 gives (1000
		// + 511) / 512 * 512 = 1024.
		BlobContainerRest container = ensureContainer(pContainer, pContainerMetaData, pContainerAcl);
		// A page blob created without a known size (pSize < 0) is allocated at the 1 TiB maximum,
		// any other size is rounded up to whole 512-byte pages.
		// Without pPageCreate, only a reference is returned and nothing is created.
		IBlob o = pIsBlock ? container.getBlockBlobReference(pBlobProperties.getName()) : 
			(pPageCreate? 
					container.createPageBlob(pBlobProperties, pSize < 0 ? MAXIMUM_PAGE_BLOB_SIZE : (pSize + 511) / 512 * 512, null) :
			        container.getPageBlobReference(pBlobProperties.getName()));
						
		if (sLog.isDebugEnabled()) {
			// "created" is logged only for a newly created page blob; references are logged as
			// "allocated".
			String type = (pIsBlock || !pPageCreate) ? "allocated" : "created";
			sLog.debug(blobType + " successfully " + type + " for [" + 
			           format(pContainer, pBlobProperties.getName()) + "]");
		}
		return o;
	}

    /**
     * Server-side copy through copyImpl; the source stays in place.
     */
    public void copy(String pSrcBucket, String pSrcKey, String pDestBucket,
            String pDestKey, IBlobConstraints pConditions) 
                    throws IOException, StorageException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Copying file [" + format(pSrcBucket, pSrcKey) + "], to [" + format(pDestBucket, pDestKey) + "]");
        }
        copyImpl(pSrcBucket, pSrcKey, pDestBucket, pDestKey, pConditions);
        if (sLog.isTraceEnabled()) {
            sLog.trace("Copied to [" + format(pDestBucket, pDestKey) + "]");
        }
    }

    public void move(String pSrcBucket, String pSrcKey, String pDestBucket,
            String pDestKey, IBlobConstraints pConditions) 
                    throws IOException, StorageException {
        if (sLog.isInfoEnabled()) {
            sLog.info("Moving file [" + format(pSrcBucket, pSrcKey) + "], to [" + format(pDestBucket, pDestKey) + "]");
        }
        // Copies, then deletes the source. A failed delete is only logged, so the call can return
        // with both the source and the destination present.
        copyImpl(pSrcBucket, pSrcKey, pDestBucket, pDestKey, pConditions);
        try {
            deleteObject(pSrcBucket, pSrcKey);
        } catch (Exception e) {
            sLog.error("Error while deleting [" + format(pSrcBucket, pSrcKey) + "]", e);
        }
        if (sLog.isTraceEnabled()) {
            sLog.trace("Moved to [" + format(pDestBucket, pDestKey) + "]");
        }
    }

    private void copyImpl(String pSrcBucket, String pSrcKey, String pDestBucket,
            String pDestKey, IBlobConstraints pConditions) 
                    throws IOException, StorageException {
        checkConnected();
        // The source must exist. A key ending with '/' resolves to its folder marker, and the
        // marker's full name is what gets copied.
        IBlobProperties src = getObjectProperties(pSrcBucket, pSrcKey);
        if (src == null) {
            throw new IOException("File not found: " + format(pSrcBucket, pSrcKey));
        }
        BlobContainerRest srcCont = mBlobStorage.getBlobContainer(pSrcBucket);
        // A folder marker is copied as a marker. For example, source "a/.solrafen.dir" with
        // destination "b" is written to "b/.solrafen.dir". The check on suffix length matters: with
        // an empty suffix, every name would end with it.
        if(SOLRAFEN_FOLDER_SUFFIX.length() > 0 &&
            src.getName().endsWith(SOLRAFEN_FOLDER_SUFFIX) &&
           !pDestKey.endsWith(SOLRAFEN_FOLDER_SUFFIX)) {
            if (pDestKey.charAt(pDestKey.length() - 1) !='/') {
                pDestKey += "/";
            }
            pDestKey += SOLRAFEN_FOLDER_SUFFIX;
        }
        // The copy carries the source's metadata and the given conditions.
        srcCont.copyBlob(pDestBucket, pDestKey, src.getName(), src.getMetadata(), pConditions);
    }
	
	/**
	 * A stream that is already monitored keeps its watcher; any other stream gets a new watcher
	 * sized to pContentLength and named with the perf-put prefix. The result of
	 * prepareStreamMonitoring is cast back, so it has to be a ProgressMonitoredIS.
	 */
	protected ProgressMonitoredIS prepareDataInputStream(long pContentLength, InputStream pInputStream) {
		ProgressMonitoredIS is = pInputStream instanceof ProgressMonitoredIS ? 
                ((ProgressMonitoredIS) pInputStream) : 
                new ProgressMonitoredIS(pInputStream, 
                        new ISProgressWatcher(pContentLength, 
                                createPerformanceLogName(c_PERF_PUT_LOG_PREFIX)));
		return (ProgressMonitoredIS)prepareStreamMonitoring(is, pContentLength);
    }

	/**
	 * Opens a download stream for a byte range and returns the properties with that stream
	 * attached; the caller closes the stream.
	 */
	protected BlobProperties getBlobInputStream(String pContainer,
												String pBlobName, 
												ISProgressWatcher pWatcher, 
												Long pSrcOffset, 
												Long pLength, 
												String pLeaseId)
			throws StorageException {

		if (pContainer == null) {
			throw new IllegalArgumentException("Null container name not allowed.");
		}

		if (pBlobName == null) {
			throw new IllegalArgumentException("Null source not allowed.");
		}
		BlobProperties result = null;
		// A zero length is served by a properties request alone, with an empty stream attached;
		// missing properties give a BlobNotFound 404 error.
		if(pLength != null && pLength.longValue() == 0){
			BlobContainerRest srcCont = mBlobStorage.getBlobContainer(pContainer);
			result = (BlobProperties)srcCont.getBlobProperties(pBlobName);
			if(result == null){
				throw new StorageServerException(StorageErrorCode.BlobNotFound,
						"Not found [" + format(pContainer, pBlobName) + "]", 
						404, null);
			}
			result.setDataInputStream(new ByteArrayInputStream(new byte[0]));
		} else {
			BlobContainerRest container = mBlobStorage.getBlobContainer(pContainer);
			// The anonymous subclass only provides a Blob bound to the container and name for
			// downloadData; a null offset or length is passed to it as 0.
			Blob blob = new Blob(container, pBlobName) {};
			result = (BlobProperties) blob.downloadData(null, 
					null, 
					pSrcOffset == null ? 0 : pSrcOffset, 
					pLength == null ? 0 : pLength, 
					pLeaseId);
			// The watcher is sized from the response, so a watcher passed in by the caller is
			// updated to the length actually returned.
			if (pWatcher == null) {
				pWatcher = new ISProgressWatcher(result.getContentLength(), 
						createPerformanceLogName(c_PERF_GET_LOG_PREFIX));
			} else {
				pWatcher.setBytesToTransfer(result.getContentLength());
			}
			ProgressMonitoredIS is = new ProgressMonitoredIS(result.getDataInputStream(), pWatcher);
			// ContentLength may have changed between pWatch creation and result creation
			prepareStreamMonitoring(is, result.getContentLength());
			result.setDataInputStream(is);
		}
		return result;
	}

    /**
     * Resolves the container and blob from the URI, with no watcher and no lease.
     */
    @Override
    public BlobProperties download(URI pURI, Long pSrcOffset, Long pLength,
            OutputStream pOutputStream) throws IOException, StorageException {
        BucketAndKey sn = getContainerAndName(pURI);
        return download(sn.getBucket(), sn.getKey(), null, pSrcOffset, pLength, pOutputStream);
    }
    
    @Override
    public BlobProperties download(String pContainer, String pSource, Long pOffset, Long pLength,
            OutputStream pOutputStream) throws IOException, StorageException {
        return download(pContainer, pSource, null, pOffset, pLength, pOutputStream);
    }
    
    /**
     * Downloads without a lease.
     */
    public BlobProperties download(String pContainer, String pSource, ISProgressWatcher pWatcher, 
                                   Long pOffset, Long pLength, OutputStream pOutputStream) 
        throws IOException, StorageException {
        return  download(pContainer, pSource, pWatcher, pOffset, pLength, null, pOutputStream);
    }
    
    /**
     * Decides whether a partial read has nonetheless reached the end of the object, using the
     * total size in Content-Range. For example, with "bytes 3072-4095/4096", offset 3072 and 1024
     * bytes read: 3072 + 1024 = 4096, so the read is complete. A missing Content-Range header, or one
     * without a total, counts as complete. No headers at all, a mismatch, or a parse error count as
     * incomplete.
     */
    protected boolean isReadComplete(BlobProperties pObject, Long pSrcOffset, Long pLength, Long pBytesRead){
    	if (pSrcOffset == null) {
			pSrcOffset = 0l;
		}
		try{
			if(pObject == null || pObject.getHttpHeaders() == null){
				return false;
			}
			if(pObject.getHttpHeaders().getSingleValue("Content-Range") == null) {
				return true;
			}
			Long r = HttpUtil.totalSizeFromContentRange(
					pObject.getHttpHeaders().getSingleValue("Content-Range"));
			if(sLog.isDebugEnabled()){
				sLog.debug("Found size [" + r + "] for object [" +pObject +"]");
			}
			if(r == null || pSrcOffset.longValue() + pBytesRead.longValue() == r.longValue()){
				return true;
			}
			if(sLog.isInfoEnabled()){
				sLog.info("Received 'Content-Range' [" + 
			      pObject.getHttpHeaders().getSingleValue("Content-Range") + 
			      "], for offset [" + pSrcOffset + "] and requested length [" + pLength + 
			      "] and bytes read [" + pBytesRead + "]");
			}
		} catch (Throwable t){
			sLog.warn("Error parsing object size for [" + pObject + "]: " + t);
		}
	    return false;
      
    }

    /**
     * Copies the blob, or the pLength bytes starting at pOffset, into pOutputStream, reopening the
     * blob for the rest whenever a read stops early. The output stream is closed only after a
     * complete read and stays open for the caller on failure; httpRequestFinished runs once at the
     * end.
     */
    public BlobProperties download(String pContainer, String pSource, ISProgressWatcher pWatcher, 
            Long pOffset, Long pLength, String pLeaseId, OutputStream pOutputStream) 
                    throws IOException, StorageException {
        checkConnected();
        boolean fullyRead = false;
        BlobProperties result = null;
        try{
        	long bytesWritten = 0;
        	Chrono chrono = new Chrono();
        	sLog.debug("Download from [" + format(pContainer, pSource) + "] at offset [" + pOffset + "], length [" + pLength + "]");
        	try{
        	Long offset = pOffset, length = pLength;
        	InputStream is = null;
            while(!fullyRead){
                long oldWritten = bytesWritten;
                try{
                    result = getBlobInputStream(pContainer, pSource, pWatcher, offset, length, pLeaseId);
                    is = result.getDataInputStream();
                    if (sLog.isTraceEnabled()) {
                        sLog.trace("download from [" + format(pContainer, pSource) + 
                                   "], src-off [" +pOffset + "], os [" + pOutputStream.hashCode() + "], written [" + bytesWritten +"]");
                    }
                    // Data is copied in 128 KiB chunks, and bytesWritten counts across all passes.
                    byte[] tmp = new byte[128*1024];
                    int count = 0;
                    while((count = is.read(tmp)) >= 0) {
                        bytesWritten += count;
                        pOutputStream.write(tmp, 0, count);
                    }
                } catch(StorageServerException se) {
                    /* A 416 error with the InvalidRange code may be returned when the last
                     * chunk read ends exactly at the end of the blob.
                     * In that case, if the blob size equals the requested offset plus what has
                     * been read so far, the download is considered complete; otherwise the
                     * error is rethrown.
                     */
                    if((pLength != null) && 
                       (se.getStatusCode() == 416) &&
                       se.getDetails().getErrorBody().contains("<Code>InvalidRange</Code>")
                      ){
                        try{
                            // Any failure during this check, including the mismatch thrown just
                            // below, rethrows the original 416 error.
                            IBlobProperties b = getObjectProperties(pContainer, pSource);
                            long actualLength = b.getContentLength();
                            long myLen = pOffset == null ? 0 : pOffset;
                            myLen += bytesWritten;
                            if(myLen != actualLength) {
                                throw se;
                            }
                        } catch (Exception ignored) {
                            throw se;
                        }
                    } else {
                        throw se;
                    }
                }
                finally{
                    // The blob stream is closed after every pass, including passes that fail.
                    if(is != null){
                        try{is.close();} catch(Exception e){}
                    }
                }
                // The read ends when no length was requested (the whole blob), when the requested
                // count is reached, when Content-Range shows the end of the blob, or when a pass
                // writes nothing. The last rule keeps the loop from spinning on a stream that
                // yields no data.
                fullyRead = pLength == null || 
                            bytesWritten == pLength || 
                            isReadComplete(result, pOffset, pLength, bytesWritten) ||
                            oldWritten == bytesWritten;
                // The next pass asks for what is left: with offset 1000, length 5000 and 3000
                // bytes written, it uses offset 4000 and length 2000.
                if(!fullyRead){
                    offset = pOffset;
                    if(offset == null){
                        offset = 0L;
                    }
                    offset += bytesWritten;
                    length = pLength - bytesWritten;
                } 
            }
        	} finally {
        		if(fullyRead && pOutputStream != null) {
	                try {pOutputStream.close();} catch (Exception e) {}
	            }
        	}
            long duration = chrono.elapsedMillis();
            
            // The size comes from the last response and is used only for the trace log.
            long size = result == null ? 0 : result.getContentLength();
            if (sLog.isTraceEnabled()) {
                sLog.trace("Got [" + format(pContainer, pSource) + "] with size ["  + 
                        size + "] in [" + duration + "]");
    		}
        } finally{
            httpRequestFinished(null);
        }

        return result;
    }
	
	/**
	 * Pads the decimal number with zeros to 32 characters and Base64-encodes its UTF-8 bytes, so
	 * all ids of a blob have the same length, as a block list requires. For example, 7 becomes 31
	 * zeros followed by "7" and encodes to 44 characters.
	 */
	public static String generateBlockId(long pBlockId){
		String result = String.valueOf(pBlockId);
		while(result.length() < 32){
			result = "0" + result;
		}
		try{
			return Base64.encode(result.getBytes("UTF-8"));
		} catch(UnsupportedEncodingException e){
			// UTF-8 support is required of every Java platform, so this branch is not expected to
			// run.
			throw new Error(e);
		}
	}

	/**
	 * Resolves the container and blob from the URI, then uploads.
	 */
	public IBlob uploadBlob(URI pURI, 
			Map pContainerMetaData, 
			Acl pContainerAcl,
			InputStream pInputStream, 
			long pContentLength, 
			Map<String, Object> pMetaData, 
			boolean pByBlock) 
	throws IOException, StorageException {
		BucketAndKey nfo = getContainerAndName(pURI);
		return uploadBlob(nfo.getBucket(), pContainerMetaData, pContainerAcl, nfo.getKey(), 
				pInputStream, pContentLength, pMetaData, pByBlock);
	}

	/**
	 * Uploads with the API chosen in the configuration, no container metadata, and pAcl as the
	 * container ACL. A 409 ResourceAlreadyExists error is logged in detail and then rethrown.
	 */
	public IBlobProperties upload(String pBucketName, 
			String pDestination, 
			InputStream pInputStream, 
			long pSize, 
			Acl pAcl,
			Map<String, Object> pMetaData) 
	throws IOException, StorageException {
		try{
			IBlob result = uploadBlob(pBucketName, null, pAcl, pDestination, pInputStream, pSize, pMetaData, 
					getServiceConfig().getAzureAPI() == AzureApi.BLOCK);
			return result.getProperties();
		} catch (StorageServerException se) {
			if(se.getStatusCode() == 409 &&
			   se.getErrorCode() == StorageErrorCode.ResourceAlreadyExists) {
				String msg = "Error overwritting " + format(pBucketName, pDestination) + ": " +
					"err-code [" + se.getErrorCode() + "]" +
					", http-status[" + se.getStatusCode() + "]";
				if(se.getExtendedErrorInformation() != null){
					msg += ", extended-info [" + se.getExtendedErrorInformation() + "]";
				}
				if(se.getDetails() != null){
					msg += ", details [" + se.getDetails() + "]";
				}
				sLog.warn(msg);
			}
			throw se;
		}
	}
	
	public IBlob uploadBlob(String pContainer, 
							Map pContainerMetaData,
							Acl pContainerAcl,
							String pBlobName, 
							InputStream pInputStream, 
							long pLength, 
							Map<String, Object> pMetaData, 
							boolean pByBlock) 
		throws IOException, StorageException {
		return uploadBlob(pContainer, pContainerMetaData, pContainerAcl, pBlobName, pInputStream, 
				pLength, pMetaData, pByBlock, null);
	}

	/**
	 * Creates the blob, then sends pLength bytes from pInputStream in one request or as numbered
	 * blocks or pages, and closes the streams on every path.
	 */
	public IBlob uploadBlob(String pContainer, 
							Map pContainerMetaData, 
							Acl pContainerAcl,
							String pBlobName, 
							InputStream pInputStream, 
							long pLength, 
							Map<String, Object> pMetaData,
							boolean pByBlock, 
							String pLeaseId) 
		throws IOException, StorageException {
		
		InputStream inputStream = pInputStream;
		checkConnected();
		if(pMetaData == null) {
		    pMetaData = new HashMap<String, Object>();
		}
		// This marks every upload with SolrafenTransfer metadata, writing into the caller's map when
		// one is given.
		pMetaData.put(AS_META_MARKER_KEY, "true");
	    BlobProperties blobProps = createBlobProperties(pBlobName, pMetaData);
	    // A lease id lets the upload write to a leased blob.
	    if(pLeaseId != null) {
	    	blobProps.setLeaseId(pLeaseId);
	    }
		// For block blobs this returns a reference; for page blobs it creates the blob, sized to
		// pLength rounded up to 512 bytes.
		IBlob result = 
				createBlob(pContainer, pContainerMetaData, pContainerAcl, blobProps, pLength, pByBlock, true);
		// A null stream uploads empty content.
		if (inputStream == null) {
			inputStream = new ByteArrayInputStream(new byte[0]);
		}
        if (sLog.isInfoEnabled()) {
            sLog.info("Starting upload with size ["+ pLength + "], block-api ["+ pByBlock + 
            		"], to [" + format(pContainer, pBlobName) + 
            		"], raw container path [" + 
            		((Blob)result).getContainer().getBaseUri().getRawPath() + "]");
        }
		// Page content must fill whole 512-byte pages: 1000 bytes become 1024, with 24 padding
		// bytes appended to the stream. Block uploads are not padded.
		if(!pByBlock && pLength % 512 != 0){
			long cLength = (long)(Math.ceil(1.0*pLength/512.0) * 512.0);
            if (sLog.isInfoEnabled()) {
                sLog.info("Aligned size on 512-byte boundaries to [" + cLength + "]");
            }
			inputStream = new PaddingInputStream(inputStream, (int) (cLength - pLength));
			pLength = cLength;
		}
		ProgressMonitoredIS is = prepareDataInputStream(pLength, inputStream);
		// The connection is checked again after the requests that set up the blob.
		checkConnected();
		int blockSize = pByBlock ? (int) MAXIMUM_BLOCK_SIZE : MAXIMUM_PAGE_SIZE;
		Chrono chrono = new Chrono();
		try{
			// Block blobs up to 64 MiB, empty ones included, go out in one setContents request.
			if(pByBlock && pLength <= MAXIMUM_SIZE_ONE_BLOCK) {
				((BlockBlob)result).setContents(blobProps, new BlobEntityIS(is, pLength, pBlobName, blobProps.getContentType(), mAzureConfig.getHttpConfig()) );
			} else {
				// The content is split into blocks of blockSize (100 MiB, or 4 MiB of pages), and the
				// last block carries the remainder. For example, 250 MiB gives ceil(2.5) = 3 blocks
				// of 100, 100 and 50 MiB.
				int numBlocks = (int) Math.ceil((double)pLength / blockSize);
				String[] blockIds = new String[numBlocks];
				for (int i = 0;  i < numBlocks; i++) {
					checkConnected();
					blockIds[i] = generateBlockId(i);
					// The last chunk is shorter: for 10 MiB of page content in 4 MiB chunks, i = 2
					// gives min(4 MiB, 10 - 8 MiB) = 2 MiB, written at offset 8 MiB.
					int blockLength = (int)Math.min(blockSize, pLength - ((long) i * blockSize));
					boolean done = false;
					while(!done){
						try{
							// Marking the stream lets a recoverable failure rewind to the start of
							// the block and resend the same bytes. Without mark support, or on any
							// other error, the exception is thrown.
							if(is.markSupported()){
								is.mark(blockLength);
							}
							if (pByBlock) {
								((BlockBlob)result).putBlock(blockIds[i], 
										new BlobEntityIS(is, blockLength, pBlobName, null, mAzureConfig.getHttpConfig()));
							} else {
								((PageBlob)result).writePages(new BlobEntityIS(is, blockLength, pBlobName, null, mAzureConfig.getHttpConfig()), 
									   						  new PageRange((long) i * blockSize, blockLength),
									   						  MetaData.toNameValueColl(pMetaData));
							}
							done = true;
						} catch(StorageException e){
							if((AzureErrors.isRecoverable(e)) && is.markSupported()){
								is.reset();
							} else {
								throw e;
							}
						}
					}
				}
				// The block list commits blocks 0 to n-1 in order; until then the uploaded blocks
				// are not part of the blob's content.
				if (pByBlock) {
					((BlockBlob)result).putBlockList(blobProps, Arrays.asList(blockIds));
				}
			}
			long duration = chrono.elapsedMillis();
			// When the properties hold no length, the number of bytes read from the stream is
			// recorded.
			if(blobProps.getContentLength() <= 0){
				blobProps.setContentLength(is.getBytesTransferred());
			}
			if(sLog.isDebugEnabled()){
				sLog.debug("Sent [" + blobProps.getContentLength() + "] bytes to [" + 
					format(pContainer, blobProps.getName()) + "], in [" + duration + "] (millis).");
			}
		} catch(Throwable e) {
		    try{
		        is.close();
		    } catch(Exception ignored){}
		    try{
		        inputStream.close();
		    } catch(Exception ignored){}
		    httpRequestFinished(null);
			throw e;
		}
		// The success path does the same cleanup.
		try{
            is.close();
        } catch(Exception ignored){}
        try{
            inputStream.close();
        } catch(Exception ignored){}
        httpRequestFinished(null);
		return result;
	}

	/**
	 * Uploads one block under the id generateBlockId(pBlock) and returns that id; the block stays
	 * uncommitted until its id is passed to finalizeBlockBlobUpload. The monitored stream is
	 * closed even when the upload fails.
	 */
	public String uploadBlock(IBlockBlob pBlockBlob, long pBlock, InputStream pInputStream, long pLength) throws IOException, StorageException {
		String blockId;
		if (pBlockBlob == null) {
			throw new IllegalArgumentException("Null block blob not allowed.");
		}
		checkConnected();
		ProgressMonitoredIS is = prepareDataInputStream(pLength, pInputStream);
		blockId = generateBlockId(pBlock);
		try{
			((BlockBlob)pBlockBlob).putBlock(blockId, new BlobEntityIS(is, pLength, pBlockBlob.getName(), null, mAzureConfig.getHttpConfig()));
		} finally {
            try{
                is.close();
            } catch(Exception ignored){}
		}
		return blockId;
	}
	
	/**
	 * Commits the given block ids, in list order, as the blob's content, with pMetaData as the
	 * blob metadata.
	 */
	public void finalizeBlockBlobUpload(IBlockBlob pBlockBlob, 
										Map<String, Object> pMetaData, 
										List<String> pBlockIds)
			throws StorageException {
	    if (sLog.isTraceEnabled()) {
	        sLog.trace("finalizeBlockBlobUpload [" + pBlockBlob.getName() +
	           "], meta-data [" + pMetaData + "], ids: " + pBlockIds);
	    }
	    if (sLog.isInfoEnabled()) {
	        sLog.info("finalizing BlockBlob Upload [" + pBlockBlob.getName() + "] with [" +
	           pBlockIds.size() + "] blocks.");
	    }
	    // The transfer-tracking keys are removed from the caller's map and the SolrafenTransfer flag
	    // is added, so the caller's map is changed in place.
	    if(pMetaData != null) {
		    pMetaData.remove(AS_META_MULTIPART_UPLOAD_LOWEST_CONTIGUOUS_BYTE_KEY);
	        pMetaData.remove(AS_META_TRANSFER_ID_KEY);
	    }
	    if(pMetaData == null){
			pMetaData = new HashMap<String, Object>();
		}
		pMetaData.put(AS_META_MARKER_KEY, "true");
		try{
		    pBlockBlob.putBlockList(createBlobProperties(pBlockBlob.getName(), pMetaData), pBlockIds);
		} catch(StorageException se) {
		    // After a service timeout the commit may still have gone through. If the listing finds
		    // no uncommitted blocks left, the commit counts as done; otherwise, or if the listing
		    // fails, the timeout is rethrown.
		    if(se.getErrorCode() == StorageErrorCode.ServiceTimeout){
		        try{
		            IListBlocksResult l = pBlockBlob.listBlocks(true, true, null, null);
		            int nbu = l == null ? 0: l.getUncommittedBlocks().size();
		            int nbc = l == null ? 0: l.getCommittedBlocks().size();
		            sLog.warn("Listed [" + nbu + "] uncommitted and [" + nbc + "] committed blocks for [" + pBlockBlob.getName() +
		                "] after a service-timeout while committing [" + pBlockIds.size() +"] blocks.");
		            if(nbu == 0){
		                return;
		            }
		        } catch(StorageException e2) {
		            sLog.warn("Error listing blocks after a service-timeout during finalization of [" + pBlockBlob.getName() 
		                    + "], error: " + e2);
		        }
		    }
		    throw se;
		}
	}

	public IPageBlob createPageBlob(URI pURI, Map pContainerMetaData, AzureAcl pContainerAcl, Map pMetadata, long pSize)
			throws IOException, StorageException {
		BucketAndKey containerAndKey = getContainerAndName(pURI);
		return createPageBlob(containerAndKey.getBucket(), pContainerMetaData, pContainerAcl, containerAndKey.getKey(), pMetadata, pSize);
	}

	/**
	 * Builds a page blob reference straight from the client, without a container check.
	 */
	public List<IPageRange> getPageRegions(String pContainerName, String pBlobName) throws StorageException {
		return getPageRegions(mBlobStorage.getBlobContainer(pContainerName).getPageBlobReference(pBlobName));
	}

	/**
	 * Rejects a null blob; otherwise returns the page ranges the service reports for the blob.
	 */
	public List<IPageRange> getPageRegions(IPageBlob pPageBlob) throws StorageException {
		if (pPageBlob == null) {
			throw new IllegalArgumentException("Null Page blob not allowed.");
		}

		return pPageBlob.getPageRegions(null);
	}

	public IBlockBlob getBlockBlob(URI pURI, Map pContainerMetaData, AzureAcl pContainerAcl) throws IOException, StorageException {
		BucketAndKey containerAndKey = getContainerAndName(pURI);
		return getBlockBlob(containerAndKey.getBucket(), pContainerMetaData, pContainerAcl, containerAndKey.getKey());
	}

	/**
	 * Returns a block blob reference after making sure the container exists; the size of -1 has no
	 * effect because nothing is created.
	 */
	public IBlockBlob getBlockBlob(String pContainerName, Map pContainerMetaData, AzureAcl pContainerAcl, String pBlobName) 
			throws IOException, StorageException {
		return (IBlockBlob) createBlob(pContainerName, pContainerMetaData, pContainerAcl, pBlobName, null, -1, true, false);
	}

	public IPageBlob getPageBlob(String pContainerName, Map pContainerMetaData, AzureAcl pContainerAcl, String pBlobName) 
			throws IOException, StorageException {
		return (IPageBlob) createBlob(pContainerName, pContainerMetaData, pContainerAcl, pBlobName, null, -1, false, false);
	}
	
	
	/**
	 * Creates a page blob of pSize rounded up to 512 bytes, or 1 TiB for a negative size, after
	 * making sure the container exists.
	 */
	public IPageBlob createPageBlob(String pContainerName, 
									Map pContainerMetaData, 
									AzureAcl pContainerAcl, 
									String pBlobName, 
									Map pMetaData, 
									long pSize) 
			throws IOException, StorageException {
		return (IPageBlob) createBlob(pContainerName, pContainerMetaData, pContainerAcl, pBlobName, pMetaData, pSize, false, true);
	}

	/**
	 * Needs a connected session.
	 */
	public IListBlocksResult listBlocks(IBlockBlob pBlockBlob, boolean pCommitted, boolean pUncommitted) throws IOException, StorageException {
		checkConnected();
		if (sLog.isDebugEnabled()) {
			sLog.debug("Listing blocks committed [" + pCommitted + "], uncommitted [" + pUncommitted + "] for file " + 
				format(pBlockBlob.getContainerName(), pBlockBlob.getName()));
		}
		try{
			return pBlockBlob.listBlocks(pCommitted, pUncommitted, null, null);
		}catch(StorageException e){
			// A missing blob, or one with no block list (409, a page blob), gives null instead of
			// an error.
			if(e.getStatusCode() == 404 || e.getStatusCode() == 409){
				return null;
			}
			throw e;
		}
	}

	
	/**
	 * Writes one range of at most 4 MiB at a 512-aligned offset, padding the data to whole pages.
	 * The stream is closed and the request reported as finished whatever happens.
	 */
	public void uploadPage(IPageBlob pPageBlob, 
			InputStream pInputStream, 
			long pOffset, 
			long pSize, 
			Map pMetaData) 
		throws IOException, StorageException {
		InputStream inputStream = pInputStream;
		if (sLog.isDebugEnabled()) {
			sLog.debug("Upload page  offset [" + pOffset + "] size [" + pSize + "] to: " + 
				format(pPageBlob.getContainerName(), pPageBlob.getName()));
		}
		// Checked first, so a negative offset that is not a multiple of 512 fails here, while one
		// such as -512 fails on the next check.
		if (pOffset % 512 != 0) {
			throw new IllegalArgumentException("Offset must be on a 512 bytes boundary, not: " + pOffset);
		}
		if (pOffset < 0) {
			throw new IllegalArgumentException("Offset must be >= 0");
		}
		// The size limit is checked before padding; 4 MiB is itself a multiple of 512, so padding
		// never pushes a range past it.
		if (pSize > MAXIMUM_PAGE_SIZE) {
			throw new IllegalArgumentException("Maximum page size is " + MAXIMUM_PAGE_SIZE + 
				", but proposed size is: " + pSize);
		}
		long pageLength = pSize;
		// 700 bytes become 1024, with 324 padding bytes appended.
		if(pSize % 512 != 0){
			pageLength = (long)(Math.ceil(1.0 * pSize / 512.0) * 512.0);
			if (sLog.isInfoEnabled()) {
                sLog.info("Aligned page size at offset [" + pOffset + "] on 512-byte boundaries." +
                      " Old size [" + pSize + "]. New Size [" + pageLength + "]");
            }
			inputStream = new PaddingInputStream(inputStream, (int)(pageLength - pSize));
		}
		// The logged end byte uses the unpadded size.
		if (sLog.isInfoEnabled()) {
            sLog.info("Starting upload of page, from byte [" + pOffset + "] to byte ["  + 
            		(pOffset + pSize) +"], size ["+ pSize + 
            		"], to [" + format(pPageBlob.getContainerName(), pPageBlob.getName()) + "]");
        }
		ProgressMonitoredIS is = prepareDataInputStream(pageLength, inputStream);
		checkConnected();
		try {
			Chrono chrono = new Chrono();
			try {
				pPageBlob.writePages(new BlobEntityIS(is, pageLength, pPageBlob.getName(), null, mAzureConfig.getHttpConfig()),
								   new PageRange(pOffset, pageLength), MetaData.toNameValueColl(pMetaData));
			} catch(StorageException se) {
				if (sLog.isDebugEnabled()) {
					sLog.debug("uploadPage error: " + se, se);
				}
				throw se;
			}
			long duration = chrono.elapsedMillis();

			if(sLog.isDebugEnabled()){
				sLog.debug("Sent [" + pSize + "] bytes to [" + 
						format(pPageBlob.getContainerName(), pPageBlob.getName()) + "], in [" + duration + "](millis).");
			}
		} finally {
            try{is.close();} catch(Exception ignored){}
            try{inputStream.close();} catch(Exception ignored){}
            httpRequestFinished(null);
        }
	}

    /**
     * Console helpers used by main.
     */
    private static void println(Object pMsg){
        System.out.println(String.valueOf(pMsg));
    }
    
    private static void dump(String[] pDirs) {
        println("Directories: " + pDirs.length);
        for(String s : pDirs){
            println(s);
        }
    }

    private static void dump(IBlobProperties[] pBlobs) {
        if (pBlobs == null){
            println("No blob!");
        }
        println("Blobs: " + pBlobs.length);
        for(IBlobProperties p : pBlobs){
            println("name: " + p.getName() + ", type: " + p.getBlobType() + ", length: " + p.getContentLength() + ", last-mod: " + p.getLastModifiedTime());
        }
    }
    
    /**
     * Prints the help text and ends the JVM with status 0.
     */
    private static void usage(){
        println("Usage: WinAzureSession [-up [-o=object] -file=file-path | -down -o=object -file=file-path | -h] [-cont=container]");
        println("     with no parameter: list content of bucket 'data'");
        println("     -h: this help");
        println("     -up: upload the file at file-path into bucket 'data'. ");
        println("          If no 'object' is specified, the blob name is the name of the file.");
        println("     -down: download the object 'object' from bucket 'data' into the file at file-path. ");
        println("     -cont: specifies the container. Default is 'data' ");
        System.exit(0);
    }
    
    /**
     * Command-line tool: -up uploads a file as a page blob (pByBlock is false), named after the
     * file or after -o; -down downloads blob -o into a file. Either way, it then lists the
     * container recursively with metadata and prints the result.
     */
    public static void main(String[] pArgs) {
        boolean upload = false;
        boolean download = false;
        String filePath = null;
        String object = null; 
        String container = "data";
        // Arguments are read in order: a repeated option keeps its last value, and a help option
        // exits at once.
        for(String arg :  pArgs) {
            if(arg.equals("-h") || arg.equals("--help") || arg.equals("/?")){
            	usage();
            } else if(arg.equals("-up")) {
                upload = true;
            } else if(arg.equals("-down")) {
            	download = true;
            } else if(arg.indexOf("-cont=") == 0) {
            	container = arg.substring("-cont=".length());
            } else if(arg.indexOf("-file=") == 0) {
            	filePath = arg.substring("-file=".length());
            } else if(arg.indexOf("-o=") == 0) {
            	object = arg.substring("-o=".length());
            }
        }

        println("Performing upload: " + upload + ", download: " + download);
       
        // Null credentials make the session read them from the classpath.
        AzureSession waz = new AzureSession((String)null, (String)null);
        try{
            waz.connect();
            // When both -up and -down are given, only the upload runs.
            if(upload){
            	if(filePath == null) {
            		println("Upload requested but no source file specified.");
            		usage();
            	}
            	try{
            		File f = new File(filePath);
            		if(f.exists()) {
            			waz.uploadBlob(container, 
							null, 
							null,
							object == null ? f.getName() : object, 
							new BufferedInputStream(new FileInputStream(f)), 
							f.length(), 
							null, 
							false);
            		} else {
            	        println("***** ");
            	        println("***** File not found: " + f.getAbsolutePath());
            	        println("***** ");
            	        println("");
            			usage();
            		}
            	}
            	catch(Exception e) {
            		e.printStackTrace();
            	}
            } else if(download){
            	if(filePath == null) {
            		println("Download requested but no target file specified.");
            		usage();
            	}
            	if(object == null) {
            		println("Download requested but no source blob specified.");
            		usage();
            	}
            	try{
            		// Offset 0 with a null length downloads the whole blob, and download closes
            		// the file stream after a complete read.
            		waz.download(container, object, null, 0L, null, new FileOutputStream(filePath));
            	}
            	catch(Exception e) {
            		e.printStackTrace();
            	}
            }
           
            // Lists every blob in the container, with metadata and partial files included.
            AzureBrowseResult abr = waz.listContainerContent(container, null, true, true, true, null, waz.getListChunkSize(), true);
            dump(abr.getCommonPrefixes());
            dump(abr.getObjects());
        } catch (Throwable t){
            t.printStackTrace();
        } finally {
        	// Disconnects even after a failure.
        	waz.disconnect();
        }
    }
    
    /**
     * Adapts a list result to the browse interface; each call copies the lists into new arrays.
     */
    public static class AzureBrowseResult implements Browsable.BrowseResult<IBlobProperties> {
        private final IListBlobsResult mResult;

        AzureBrowseResult(IListBlobsResult pResult) {
            mResult = pResult;
        }
        
        public IBlobProperties[] getObjects() {
        	List<IBlobProperties> list = mResult.getBlobsProperties();
            return list.toArray(new IBlobProperties[list.size()]);
        }

        public String[] getCommonPrefixes() {
            return mResult.getCommonPrefixs().toArray(new String[mResult.getCommonPrefixs().size()]);
        }

        /**
         * Returns the service's next marker, which a caller passes back as pMarker to continue the
         * listing.
         */
        public String getPriorLastKey() {
            return mResult.getNextMarker();
        }
        
        public String toDebugString(){
            return "AzureBrowseResult - objects: " +mResult.getBlobsProperties().size() + ", prefixes: " + mResult.getCommonPrefixs().size();
        }
    }
}
