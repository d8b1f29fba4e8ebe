/*
 * Proxies transfers to Azure blob storage. It creates the AzureSession for a session key, checks
 * and adapts the transfer configuration to the Azure API chosen in the service config, and
 * supplies the strategy that builds the Azure-specific upload jobs. prepareUpload runs first and
 * stores whether the block API is used in a ConfiguredAzureUpload. createUploadStrategy reads that
 * flag back and hands it to the strategy. The strategy passes it to the start job and to
 * single-file uploads. Part uploads instead pick block or page writes from the target blob itself.
 */
package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.Connector;
import solrafen.clouds.storage.StorageMetaData;
import solrafen.clouds.winazure.blob.AzureAccess;
import solrafen.clouds.winazure.blob.AzureApi;
import solrafen.clouds.winazure.blob.AzureErrors;
import solrafen.clouds.winazure.blob.AzureMultiparts;
import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.clouds.winazure.blob.AzureSessionFactory;
import solrafen.clouds.winazure.blob.job.BlobUploadFinish;
import solrafen.clouds.winazure.blob.job.BlobUploadStart;
import solrafen.clouds.winazure.blob.model.MultipartUpload;
import solrafen.clouds.winazure.blob.proc.UploadFile;
import solrafen.clouds.winazure.blob.proc.UploadMultipartPart;
import solrafen.frameworks.job.AsJob;
import solrafen.frameworks.job.ErrorTranslator;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.frameworks.transfer.job.BaseWriteJob;
import solrafen.frameworks.transfer.proc.WriteCall;
import solrafen.frameworks.util.ByteSizeSpec;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.net.URI;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy session for azure.<br/>
 * It can be used in two ways:
 * <ul>
 * <li>the session URI is an <code>azu:</code> URI with the user
 *     account and key in the URI.</li>
 * <li>the session URI is any other URI, from which the session is created by
 *     {@link AzureSessionFactory}.</li>
 * </ul>
 */
public class AzureProxySession extends BaseProxySession {
    private static final Logger sLog = LoggerFactory.getLogger( AzureProxySession.class );
    private static final String SESSION_NAME = "azu";

    public AzureProxySession(TrapServices pTrapServices, SessionKey pKey, SessionConfig pCfg, String pProps)
        throws InvalidRequestException
    {
        super( pTrapServices, pKey, pCfg, pProps );
        // getAzureApi reads the remote session's service config, so this log line needs the remote
        // session to be available once the base constructor returns.
        sLog.info( "Using [" + getAzureApi() + "] Azure Api For uploads." );
    }

    /**
     * Returns the azure api to use.
     */
    private AzureApi getAzureApi() {
        return getRemoteSession().getServiceConfig().getAzureAPI();
    }

    protected String getSessionName() {
        return SESSION_NAME;
    }

    /**
     * Returns the accepted URI aliases.
     * @return (not null)
     */
    public static Set<String> getAcceptedAliases() {
        // A new TreeSet is built on each call, giving a sorted, duplicate-free copy of
        // AzureAccess.URI_ALIASES.
        TreeSet<String> result = new TreeSet<String>();
        result.addAll( Arrays.asList( AzureAccess.URI_ALIASES ) );
        return result;
    }

    protected Connector createRemoteSession(SessionKey pKey) throws InvalidRequestException {
        // For the azu scheme, the account id and secret key come from the key's user info, and
        // configureFromUri applies the rest of the URI. Any other scheme goes to
        // AzureSessionFactory instead.
        if( SESSION_NAME.equals( pKey.getURI().getScheme() ) ) {
            BaseProxySession.UserNfo usrnfo = new BaseProxySession.UserNfo( pKey );
            AzureSession result = new AzureSession( usrnfo.getAccessId(), usrnfo.getSecretKey() );
            result.configureFromUri( pKey.getURI() );
            return result;
        } else {
            try {
                return AzureSessionFactory.createAzureSession( pKey.getURI() );
            } catch( Exception e ) {
                // Any factory failure becomes an InvalidRequestException with
                // SESSION_INIT_FAILURE, keeping the original as its cause.
                throw new InvalidRequestException( TrapError.SESSION_INIT_FAILURE, e.getMessage(), e );
            }
        }
    }

    @Override
    protected AzureSession getRemoteSession() {
        return (AzureSession) super.getRemoteSession();
    }

    protected ErrorTranslator getErrorTranslator() {
        return AzureErrors.TRANSLATOR;
    }

    /**
     * Returns the azure URI of the transfer.
     * @param pTransfer
     */
    static URI toAzureUri(TrapTransfer pTransfer) {
        // The transfer URI is used unchanged as the Azure destination.
        return pTransfer.getURI();
    }

    protected ConfiguredUpload prepareUpload(TrapTransfer pTransfer) {
        // The adjustments below (the single-put maximum and the gathering policy) are applied to
        // this clone, not to the object returned by the service config.
        TransferConfig trCfg = getRemoteSession().getServiceConfig().getTransferConfig().clone();

        StorageSpec storageSpec = getRemoteSession().getStorageSpec();

        // Validate chunk size vs. max part size
        boolean noGathering = pTransfer.getChunkSize() > storageSpec.getMaximumPartSize();
        // A chunk larger than the storage's maximum part size only produces a warning; preparation
        // continues.
        if( noGathering ) {
            sLog.warn( "Chunk size ["
                       + ByteSizeSpec.formatMinimal( pTransfer.getChunkSize() )
                       + " is greater than max part size ["
                       + ByteSizeSpec.formatMinimal( storageSpec.getMaximumPartSize() ) + "]");
        }

        // Azure specificities
        AzureApi api = getAzureApi();
        // Only the page API caps single puts at MAXIMUM_PAGE_SIZE; the block API keeps the
        // configured maximum.
        if( api == AzureApi.PAGE && trCfg.getSinglePutMaximumSize() > AzureSession.MAXIMUM_PAGE_SIZE ) {
            trCfg.setSinglePutMaximumSize( AzureSession.MAXIMUM_PAGE_SIZE );
        }

        // Configure the gathering policy
        GatheringPolicy gpolicy = trCfg.getGatheringPolicy();

        // Page writes need 512-byte multiples. For example, a 1,048,576-byte chunk is 2048 × 512
        // and passes, while 1,000,000 leaves a remainder of 64.
        boolean chunkAllowIntegral = pTransfer.getChunkSize() % 512 == 0;

        if( !chunkAllowIntegral ) {
            // For a misaligned chunk on the page API, AUTO is replaced by FIXED_SIZE, the only
            // policy the following check accepts in that case.
            if( gpolicy == GatheringPolicy.AUTO && api == AzureApi.PAGE ) {
                gpolicy = GatheringPolicy.FIXED_SIZE;
                trCfg.setGatheringPolicy( gpolicy );
            }
            // different cases which will fail
            if( api == AzureApi.PAGE && gpolicy != GatheringPolicy.FIXED_SIZE ) {
                // This is reached for a misaligned chunk on the page API when the configured
                // policy was neither AUTO nor FIXED_SIZE. With the block API, chunk alignment is
                // never checked.
                throw new IllegalArgumentException( "With Page API part size must be 512 bytes aligned. "
                        + "But Chunk-size is ["+ ByteSizeSpec.format( pTransfer.getChunkSize() ) + "] "
                        + "and gathering policy is [" + gpolicy + "]" );
            }
        }
        // Even with FIXED_SIZE, the page API requires the configured part size itself to be
        // aligned. For example, 5 MiB is 10,240 × 512 and passes.
        if( trCfg.getUploadPartSize()%512 != 0 && api == AzureApi.PAGE ) {
            throw new IllegalArgumentException( "With Page API the part size must be 512 bytes aligned, "
                    + "but is [" + ByteSizeSpec.format( trCfg.getUploadPartSize() ) + "]" );
        }
        GatheringUpload gatheringUpload = null;
        boolean blockApi = api == AzureApi.BLOCK;
        // Configure the gathering upload if any
        gatheringUpload = configureUpload( trCfg, storageSpec, pTransfer );

        if( sLog.isInfoEnabled() ) {
            sLog.info( "Configured transfer [" + pTransfer + "] will use ["
                       + (blockApi?AzureApi.BLOCK:AzureApi.PAGE) + "] API." );
        }
        // The block flag travels with the upload so that createUploadStrategy can read it back.
        return new ConfiguredAzureUpload( pTransfer, gatheringUpload, blockApi );
    }

    protected UploadStrategy createUploadStrategy(ConfiguredUpload pUpload) {
        TrapTransfer transfer = pUpload.getTransfer();
        // The cast relies on pUpload having been built by prepareUpload, which always returns a
        // ConfiguredAzureUpload.
        return new AzureUploadStrategy( transfer, getRemoteSession(),
                                  getTransferExecutor( transfer ), pUpload.getGatheringUpload(),
                                  ((ConfiguredAzureUpload)pUpload).isBlockApi() );
    }

    class AzureUploadStrategy extends UploadStrategy {
        protected final boolean mBlockApi;

        AzureUploadStrategy(TrapTransfer pTransfer, AzureSession pSession, JobExecutor pExecutor,
                            GatheringUpload pGathering, boolean pBlockApi) {
            super( pTransfer, pSession, pExecutor, pGathering );
            this.mBlockApi = pBlockApi;
        }

        boolean isBlockApi() {
            return mBlockApi;
        }

        @Override
        protected AzureSession getRemoteSession() {
            return (AzureSession) super.getRemoteSession();
        }

        @Override
        protected BlobUploadStart createUploadStarter() {
            TrapTransfer transfer = getTransfer();
            switch( transfer.getUploadPolicy() ) {
            case SINGLE_PUT:
                // A single put forces the block API for an empty transfer, disables resume and
                // passes no transfer section.
                return new BlobUploadStart( getRemoteSession(), getTransfer().getId(),
                                           toAzureUri( transfer ), null,
                                           mBlockApi || transfer.getSizeToTransfer() == 0,
                                           false, transfer.getSizeToTransfer(),
                                           getGatheringUpload() == null ? transfer.getChunkSize() : -1,
                                           transfer.getPartSize(),
                                           StorageMetaData.toMetaData( transfer.getTimeStamps(),
                                                                       transfer.getMetadata() ),
                                           transfer.isUploadStartChecksEnabled(),
                                           transfer.isDeleteBeforeUploadEnabled(), null );
            // MULTIPART and DYNAMIC share one starter that honours the transfer's resume flag and
            // passes its transfer section.
            case MULTIPART:
            case DYNAMIC:
                return new BlobUploadStart( getRemoteSession(), transfer.getId(),
                                           toAzureUri( transfer ), null,
                                           mBlockApi, transfer.isAllowResume(),
                                           transfer.getSizeToTransfer(),
                                           getGatheringUpload() == null ? transfer.getChunkSize() : -1,
                                           transfer.getPartSize(),
                                           StorageMetaData.toMetaData( transfer.getTimeStamps(),
                                                                       transfer.getMetadata() ),
                                           transfer.isUploadStartChecksEnabled(),
                                           transfer.isDeleteBeforeUploadEnabled(),
                                           transfer.getTransferSection() );
            }
            // The switch has no default, so any policy not matched above ends here.
            throw new IllegalArgumentException( "Unknown upload policy ["
                                                + getTransfer().getUploadPolicy() + "]" );
        }

        protected WriteCall<?> createWriteFileCall(long pLength) {
            boolean blockApi = mBlockApi;
            // A zero-length single put uses the block API, matching the choice made for it in
            // createUploadStarter.
            if( getTransfer().getUploadPolicy() == UploadPolicy.SINGLE_PUT && pLength == 0 ) {
                blockApi = true;
            }
            // No ACL is given. The metadata combines timestamps and user metadata, and for page
            // uploads UploadFile also adds the content length to this map.
            return new UploadFile( getRemoteSession(), getErrorTranslator(),
                                   toAzureUri( getTransfer() ), pLength,
                                   null, StorageMetaData.toMetaData( getTransfer().getTimeStamps(),
                                                                     getTransfer().getMetadata() ),
                                   blockApi );
        }

        protected WriteCall<?> createWritePartCall(int pPartIndex,long pPartOffset,long pPartLength) {
            // The part index is dropped; only the offset and length reach UploadMultipartPart.
            // Each part registers itself on the MultipartUpload taken from the resume info.
            return new UploadMultipartPart( getRemoteSession(), getErrorTranslator(),
                                            (MultipartUpload) getResumeInfo(), pPartOffset, pPartLength );
        }

        protected AsJob<?> createMultipartFinalizer(BaseWriteJob<?>[] pJobs) {
            // The finisher receives the same MultipartUpload that the parts register on, together
            // with every part job.
            return new BlobUploadFinish( getRemoteSession(), (MultipartUpload) getResumeInfo(), pJobs );
        }

        protected void abortMultipartUpload() throws Exception {
            // no call on abort; the multipart upload is only cancelled in cancelUpload().
        }

        /**
         * Cancels the multipart upload through {@link AzureMultiparts}.
         */
        protected void cancelUpload() throws Exception {
            // A fresh AzureMultiparts is created on the current remote session each time a cancel
            // is requested.
            AzureMultiparts mp = new AzureMultiparts( getRemoteSession() );
            mp.cancelUpload( (MultipartUpload) getResumeInfo() );
        }
    }

    static class ConfiguredAzureUpload extends ConfiguredUpload {
        /**
         * True only when the service config selects AzureApi.BLOCK, as decided in prepareUpload.
         */
        private final boolean mBlockApi;

        ConfiguredAzureUpload(TrapTransfer pTransfer, GatheringUpload pGatheringUpload, boolean pBlockApi) {
            super( pTransfer, pGatheringUpload );
            this.mBlockApi = pBlockApi;
        }

        boolean isBlockApi() {
            return mBlockApi;
        }
    }
}
