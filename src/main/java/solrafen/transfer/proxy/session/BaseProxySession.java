package solrafen.transfer.proxy.session;

import solrafen.clouds.storage.AbstractConnector;
import solrafen.clouds.storage.Connector;
import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.transfer.GatheringPolicy;
import solrafen.frameworks.transfer.GatheringUpload;
import solrafen.frameworks.transfer.StorageSpec;
import solrafen.frameworks.transfer.TransferConfig;
import solrafen.frameworks.transfer.UploadPolicy;
import solrafen.transfer.proxy.TrapError;
import solrafen.transfer.proxy.TrapServices;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;
import solrafen.transfer.proxy.tx.UploadStrategy;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy session: one connected remote storage session, through which transfers are uploaded on
 * the shared transfer executor.
 */
public abstract class BaseProxySession {
    private static final Logger sLog = LoggerFactory.getLogger( BaseProxySession.class );

    private final TrapServices mTrapServices;
    private final AbstractConnector<?, ?> mRemoteSession;

    /**
     * Creates the remote session for the key, connects it and hands it the transfer executor.
     * @param pCfg session settings (none are read here)
     * @param pProps session properties (none are read here)
     */
    protected BaseProxySession(TrapServices pTrapServices, SessionKey pKey, SessionConfig pCfg, String pProps)
        throws InvalidRequestException
    {
        mTrapServices = pTrapServices;
        mRemoteSession = (AbstractConnector<?, ?>) createRemoteSession( pKey );
        try {
            mRemoteSession.connect();
        } catch( Exception e ) {
            throw new InvalidRequestException( TrapError.SESSION_INIT_FAILURE, e.getMessage(), e );
        }
        mRemoteSession.setExecutor( pTrapServices.getTransferExecutor() );
        sLog.info( "Opened [" + getSessionName() + "] proxy session." );
    }

    protected abstract String getSessionName();

    /**
     * Creates the remote session, not yet connected.
     */
    protected abstract Connector createRemoteSession(SessionKey pKey) throws InvalidRequestException;

    protected abstract ConfiguredUpload prepareUpload(TrapTransfer pTransfer);

    protected abstract UploadStrategy createUploadStrategy(ConfiguredUpload pUpload);

    protected AbstractConnector<?, ?> getRemoteSession() {
        return mRemoteSession;
    }

    /**
     * Decides the transfer's upload policy and part size: a single put when the size is at most
     * the single-put maximum and the storage's maximum put size, else a multipart upload with the
     * config's part size. A transfer in sections is always multipart.
     * @return how chunks are gathered into parts, or null when they are not (single put, or AUTO
     *         with the chunk size equal to the part size)
     */
    protected GatheringUpload configureUpload(TransferConfig pConfig, StorageSpec pSpec, TrapTransfer pTransfer) {
        long partSize = pConfig.getUploadPartSize();
        pTransfer.setPartSize( partSize );
        long singlePutMax = Math.min( pConfig.getSinglePutMaximumSize(), pSpec.getMaximumPutSize() );
        if( pTransfer.getTransferSection() == null && pTransfer.getSizeToTransfer() <= singlePutMax ) {
            pTransfer.setUploadPolicy( UploadPolicy.SINGLE_PUT );
            return null;
        }
        pTransfer.setUploadPolicy( UploadPolicy.MULTIPART );
        GatheringPolicy policy = pConfig.getGatheringPolicy();
        if( policy == GatheringPolicy.FIXED_SIZE
            || policy == GatheringPolicy.AUTO && pTransfer.getChunkSize() != partSize ) {
            return new GatheringUpload( policy, partSize );
        }
        return null;
    }

    protected JobExecutor getTransferExecutor(TrapTransfer pTransfer) {
        return mTrapServices.getTransferExecutor();
    }

    /**
     * Uploads the transfer and returns when it is done. Interrupting the calling thread cancels
     * the upload.
     */
    public void upload(TrapTransfer pTransfer) throws Exception {
        ConfiguredUpload upload = prepareUpload( pTransfer );
        createUploadStrategy( upload ).run();
    }

    /**
     * Returns a browse session on the remote session (an AzureSession: the only remote session
     * of this back end).
     */
    public BrowseSession createBrowseSession() {
        return ((AzureSession) mRemoteSession).createBrowseSession();
    }

    /**
     * Closes the session: disconnects the remote session.
     */
    public void close() {
        mRemoteSession.disconnect();
        sLog.info( "Closed [" + getSessionName() + "] proxy session." );
    }

    /**
     * Identifies a session by its URI.
     */
    public static class SessionKey {
        private final URI mURI;

        public SessionKey(URI pURI) {
            mURI = pURI;
        }

        public URI getURI() {
            return mURI;
        }
    }

    /**
     * Settings of a session given by the proxy; the sessions of this back end read none.
     */
    public static class SessionConfig {
    }

    /**
     * The access id and secret key of a session URI's user info, <code>ID:KEY</code>, each
     * percent-decoded (a key may hold '/', written %2F, and '+' and '='). Without user info both
     * are null.
     */
    public static class UserNfo {
        private final String mAccessId;
        private final String mSecretKey;

        public UserNfo(SessionKey pKey) {
            String userInfo = pKey.getURI().getRawUserInfo();
            int colon = userInfo == null ? -1 : userInfo.indexOf( ':' );
            if( colon < 0 ) {
                mAccessId = decode( userInfo );
                mSecretKey = null;
            } else {
                mAccessId = decode( userInfo.substring( 0, colon ) );
                mSecretKey = decode( userInfo.substring( colon + 1 ) );
            }
        }

        /** Percent-decoding only: a '+' stays a '+'. */
        private static String decode(String pRaw) {
            return pRaw == null ? null : URLDecoder.decode( pRaw.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
        }

        public String getAccessId() {
            return mAccessId;
        }

        public String getSecretKey() {
            return mSecretKey;
        }
    }

    /**
     * An upload as prepared for its strategy: the transfer and how its chunks are gathered into
     * parts (null when they are not).
     */
    public static class ConfiguredUpload {
        private final TrapTransfer mTransfer;
        private final GatheringUpload mGatheringUpload;

        protected ConfiguredUpload(TrapTransfer pTransfer, GatheringUpload pGatheringUpload) {
            mTransfer = pTransfer;
            mGatheringUpload = pGatheringUpload;
        }

        public TrapTransfer getTransfer() {
            return mTransfer;
        }

        public GatheringUpload getGatheringUpload() {
            return mGatheringUpload;
        }
    }
}
