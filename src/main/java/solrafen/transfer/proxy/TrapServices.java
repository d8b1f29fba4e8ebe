package solrafen.transfer.proxy;

import solrafen.frameworks.job.JobExecutor;
import solrafen.frameworks.job.ThreadedJobExecutor;
import solrafen.transfer.proxy.session.AzureProxySession;
import solrafen.transfer.proxy.session.BaseProxySession;
import solrafen.transfer.proxy.tx.InvalidRequestException;

import java.net.URI;

/**
 * What the proxy sessions share (the transfer executor), and the opening of a proxy session for a
 * session URI.
 */
public class TrapServices {
    private final JobExecutor mTransferExecutor;

    /**
     * @param pTransferThreads number of threads of the transfer executor
     */
    public TrapServices(int pTransferThreads) {
        mTransferExecutor = new ThreadedJobExecutor( -1, "trap-transfer-exe", pTransferThreads );
    }

    public JobExecutor getTransferExecutor() {
        return mTransferExecutor;
    }

    /**
     * Opens a connected proxy session: an {@link AzureProxySession} for the scheme
     * <code>azu</code> and for its accepted aliases.
     * @throws InvalidRequestException for any other scheme, or when the session cannot be opened
     */
    public BaseProxySession openSession(URI pSessionURI) throws InvalidRequestException {
        String scheme = pSessionURI.getScheme();
        if( "azu".equals( scheme ) || AzureProxySession.getAcceptedAliases().contains( scheme ) ) {
            return new AzureProxySession( this, new BaseProxySession.SessionKey( pSessionURI ),
                                          new BaseProxySession.SessionConfig(), null );
        }
        throw new InvalidRequestException( TrapError.SESSION_INIT_FAILURE, "Unknown session scheme [" + scheme + "]" );
    }

    /**
     * Stops the transfer executor.
     */
    public void shutdown() {
        mTransferExecutor.shutdown();
    }
}
