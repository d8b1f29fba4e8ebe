package solrafen.transfer.proxy;

import solrafen.clouds.storage.StorageMetaData.StdTimeStamps;
import solrafen.frameworks.browse.BrowseEntry;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.transfer.proxy.session.BaseProxySession;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Opens a proxy session for a session URI and runs one command on it:
 * <pre>
 * ProxyStart SESSION-URI put LOCAL-FILE /container/key [resume] [section=START:LENGTH:ID]
 * ProxyStart SESSION-URI ls|stat|mkdir|rm|du|md5sum|info|df /container/key
 * ProxyStart SESSION-URI mv|cp /container/key /container/key
 * </pre>
 * The result goes to stdout; an error goes to stderr with exit status 1. An interrupt (Ctrl-C)
 * during put cancels the upload, which records its progress for a later resume.
 */
public final class ProxyStart {
    private static final int TRANSFER_THREADS = 4;
    /** Chunk size of the transfers: the size of the chunks the transfer engine would hand over. */
    private static final int CHUNK_SIZE = 1024 * 1024;
    /** Counted down once the command has ended and its result is printed. */
    private static final CountDownLatch sDone = new CountDownLatch( 1 );

    private ProxyStart() {
    }

    public static void main(String[] pArgs) {
        if( pArgs.length < 3 ) {
            System.err.println( "usage: ProxyStart SESSION-URI put LOCAL-FILE /container/key [resume] [section=START:LENGTH:ID]\n"
                                + "       ProxyStart SESSION-URI ls|stat|mkdir|rm|du|md5sum|info|df /container/key\n"
                                + "       ProxyStart SESSION-URI mv|cp /container/key /container/key" );
            System.exit( 1 );
        }
        TrapServices services = new TrapServices( TRANSFER_THREADS );
        int status = 0;
        try {
            BaseProxySession session = services.openSession( new URI( pArgs[0] ) );
            try {
                System.out.println( "put".equals( pArgs[1] ) ? put( session, pArgs ) : browse( session.createBrowseSession(), pArgs ) );
            } finally {
                session.close();
            }
        } catch( InvalidRequestException e ) {
            System.err.println( "error: " + e.getError() + ": " + e.getMessage() );
            status = 1;
        } catch( Throwable t ) {
            System.err.println( "error: " + t );
            status = 1;
        }
        services.shutdown();
        sDone.countDown();
        System.exit( status );
    }

    /**
     * Uploads a local file. A shutdown hook (Ctrl-C) interrupts the upload, which cancels it, and
     * holds the exit until the command has ended.
     */
    private static String put(BaseProxySession pSession, String[] pArgs) throws Exception {
        File file = new File( pArgs[2] );
        if( !file.isFile() ) {
            throw new FileNotFoundException( "No such file: " + file );
        }
        boolean resume = false;
        TransferSection section = null;
        for( int i = 4; i < pArgs.length; i++ ) {
            if( "resume".equals( pArgs[i] ) ) {
                resume = true;
            } else if( pArgs[i].startsWith( "section=" ) ) {
                String[] s = pArgs[i].substring( "section=".length() ).split( ":", 3 );
                section = new TransferSection( Long.parseLong( s[0] ), Long.parseLong( s[1] ), s[2] );
            } else {
                throw new IllegalArgumentException( "Unknown put option [" + pArgs[i] + "]" );
            }
        }
        TrapTransfer transfer = new TrapTransfer( UUID.randomUUID().toString(), toURI( pArgs[3] ), file, CHUNK_SIZE,
                                                  resume, true, true, section,
                                                  Collections.singletonMap( StdTimeStamps.MODIFICATION.name(), file.lastModified() ),
                                                  null );
        final Thread main = Thread.currentThread();
        // Also runs on System.exit at the end of main, when it has nothing left to wait for.
        Runtime.getRuntime().addShutdownHook( new Thread( () -> {
            main.interrupt();
            try {
                sDone.await();
            } catch( InterruptedException e ) {
                // exit now
            }
        } ) );
        pSession.upload( transfer );
        return "Uploaded [" + file + "] to [" + pArgs[3] + "]: " + transfer.getSizeToTransfer() + " bytes, "
               + transfer.getUploadPolicy();
    }

    private static String browse(BrowseSession pBrowse, String[] pArgs) throws Exception {
        URI uri = toURI( pArgs[2] );
        switch( pArgs[1] ) {
        case "ls":
            StringBuilder result = new StringBuilder();
            for( BrowseEntry entry : pBrowse.ls( uri ) ) {
                result.append( result.length() == 0 ? "" : "\n" ).append( format( entry ) );
            }
            return result.toString();
        case "stat":
            return format( pBrowse.stat( uri ) );
        case "mkdir":
            return (pBrowse.remoteMkdir( uri, true, null ) ? "Created [" : "Exists [") + pArgs[2] + "]";
        case "rm":
            pBrowse.rm( uri );
            return "Removed [" + pArgs[2] + "]";
        case "mv":
            pBrowse.mv( uri, toURI( pArgs[3] ) );
            return "Moved [" + pArgs[2] + "] to [" + pArgs[3] + "]";
        case "cp":
            pBrowse.cp( uri, toURI( pArgs[3] ) );
            return "Copied [" + pArgs[2] + "] to [" + pArgs[3] + "]";
        case "du":
            return pBrowse.du( uri ) + "\t" + pArgs[2];
        case "md5sum":
            return pBrowse.remoteMd5sum( uri ) + "\t" + pArgs[2];
        case "info":
            return pBrowse.remoteInfo( uri );
        case "df":
            return String.valueOf( pBrowse.remoteDf( uri ) );
        default:
            throw new IllegalArgumentException( "Unknown command [" + pArgs[1] + "]" );
        }
    }

    /** A storage path <code>/container/key</code> as <code>azu:///container/key</code>. */
    private static URI toURI(String pPath) throws URISyntaxException {
        return new URI( "azu", "", pPath, null, null );
    }

    private static String format(BrowseEntry pEntry) {
        return (pEntry.isDirectory() ? "d " : "- ") + String.format( "%o %12d ", pEntry.getPermissions(), pEntry.getLength() )
               + Instant.ofEpochMilli( pEntry.getLastModified() ) + " " + pEntry.getName()
               + (pEntry.isDirectory() ? "/" : "");
    }
}
