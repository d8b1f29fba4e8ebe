package solrafen.transfer.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.StandIn;
import solrafen.clouds.winazure.blob.AzureSession;
import solrafen.frameworks.transfer.TransferSection;
import solrafen.transfer.proxy.session.BaseProxySession;
import solrafen.transfer.proxy.tx.InvalidRequestException;
import solrafen.transfer.proxy.tx.TrapTransfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soyatec.windowsazure.blob.BlobType;
import org.soyatec.windowsazure.blob.IBlobProperties;

/**
 * Jobs 5 and 6: uploads through a proxy session opened by {@link TrapServices}, as the proxy start
 * does, checked against what the stand-in stored.
 */
public class ProxyUploadTest {
    private static final int PART = 64 * 1024;
    /** Chunk size of the transfer engine, as in ProxyStart: not the part size, so chunks are gathered. */
    private static final int CHUNK = 1024 * 1024;
    /** Multipart from 100000 bytes on, in parts of 64 KiB. */
    private static final String MULTIPART = "solrafen.transfer.upload.part-size=" + PART
                                            + "&solrafen.transfer.single-put.max-size=100000";

    private static AzureSession sCheck;
    private static String sContainer;
    private TrapServices mServices = new TrapServices( 4 );

    @BeforeClass
    public static void connect() throws Exception {
        sCheck = StandIn.connect();
        sContainer = StandIn.newContainer();
    }

    @AfterClass
    public static void disconnect() {
        sCheck.disconnect();
    }

    @After
    public void shutdown() {
        mServices.shutdown();
    }

    private BaseProxySession open(String pApi, String pSettings) throws InvalidRequestException {
        return mServices.openSession( URI.create( "azu://127.0.0.1/?solrafen.azure.api=" + pApi + "&" + pSettings ) );
    }

    private static TrapTransfer transfer(File pFile, String pKey, int pChunk, boolean pResume, TransferSection pSection) {
        return new TrapTransfer( UUID.randomUUID().toString(), URI.create( "azu:///" + sContainer + "/" + pKey ), pFile,
                                 pChunk, pResume, true, true, pSection, null, null );
    }

    /** Uploads pData to pKey in chunks of pChunk bytes through a new session; returns the transfer. */
    private TrapTransfer upload(String pApi, String pSettings, String pKey, int pChunk, byte[] pData) throws Exception {
        TrapTransfer transfer = transfer( file( pData ), pKey, pChunk, false, null );
        BaseProxySession session = open( pApi, pSettings );
        try {
            session.upload( transfer );
        } finally {
            session.close();
        }
        return transfer;
    }

    private static File file(byte[] pData) throws IOException {
        File file = File.createTempFile( "proxy", ".bin" );
        file.deleteOnExit();
        Files.write( file.toPath(), pData );
        return file;
    }

    private static byte[] random(int pSize) {
        byte[] data = new byte[pSize];
        new Random( pSize ).nextBytes( data );
        return data;
    }

    /**
     * Checks the stored blob's type and bytes; a page blob holds them up to the length in its
     * metadata.
     */
    static void assertStored(String pKey, byte[] pExpected, boolean pPage) throws Exception {
        IBlobProperties props = sCheck.getObjectProperties( sContainer, pKey );
        assertEquals( pKey, pPage ? BlobType.PageBlob : BlobType.BlockBlob, props.getBlobType() );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sCheck.download( sContainer, pKey, null, null, out );
        byte[] stored = out.toByteArray();
        if( pPage ) {
            assertEquals( pKey, String.valueOf( pExpected.length ),
                          props.getMetadata().getSingleValue( "SolrafenContentLength" ) );
            assertNull( pKey, props.getMetadata().getSingleValue( "SolrafenMultipartLcb" ) );
            assertEquals( pKey, (pExpected.length + 511) / 512 * 512, stored.length );
            stored = Arrays.copyOf( stored, pExpected.length );
        }
        assertArrayEquals( pKey, pExpected, stored );
    }

    @Test
    public void singlePutOnBlockAndPageApi() throws Exception {
        byte[] data = random( 50000 );
        assertEquals( "SINGLE_PUT", upload( "BLOCK", "", "single/block", CHUNK, data ).getUploadPolicy().name() );
        assertStored( "single/block", data, false );
        byte[] odd = random( 1000 );
        upload( "PAGE", "", "single/page", CHUNK, odd );
        assertStored( "single/page", odd, true );
        // An empty file is always a block blob.
        upload( "PAGE", "", "single/empty", CHUNK, new byte[0] );
        assertStored( "single/empty", new byte[0], false );
    }

    /** Chunks gathered into parts on the block API; chunks that are the parts on the page API. */
    @Test
    public void multipartOnBlockAndPageApi() throws Exception {
        byte[] data = random( 5 * PART + 1000 );
        assertEquals( "MULTIPART", upload( "BLOCK", MULTIPART, "multi/block", CHUNK, data ).getUploadPolicy().name() );
        assertStored( "multi/block", data, false );
        upload( "PAGE", MULTIPART, "multi/page", PART, data );
        assertStored( "multi/page", data, true );
    }

    /**
     * Section 0 sets the upload up and leaves its .partial; the next section joins through it and
     * completes the blob.
     */
    @Test
    public void transferInSections() throws Exception {
        byte[] data = random( 5 * PART + 1000 );
        File file = file( data );
        for( String api : new String[] { "BLOCK", "PAGE" } ) {
            String key = "sections/" + api;
            String id = UUID.randomUUID().toString();
            BaseProxySession session = open( api, MULTIPART );
            try {
                session.upload( transfer( file, key, CHUNK, false, new TransferSection( 0, 2 * PART, id ) ) );
                assertNotNull( api, sCheck.getObjectProperties( sContainer, key + ".partial" ) );
                session.upload( transfer( file, key, CHUNK, false, new TransferSection( 2 * PART, data.length - 2 * PART, id ) ) );
            } finally {
                session.close();
            }
            assertNull( api, sCheck.getObjectProperties( sContainer, key + ".partial" ) );
            assertStored( key, data, "PAGE".equals( api ) );
        }
    }

    /** A transfer of pFile whose first pFailures stream opens throw pError. */
    private static TrapTransfer failing(File pFile, String pKey, int pFailures, IOException pError, AtomicInteger pOpens) {
        return new TrapTransfer( UUID.randomUUID().toString(), URI.create( "azu:///" + sContainer + "/" + pKey ), pFile,
                                 CHUNK, false, true, true, null, null, null ) {
            @Override
            public InputStream openStream(long pOffset, long pLength) throws IOException {
                if( pOpens.incrementAndGet() <= pFailures ) {
                    throw pError;
                }
                return super.openStream( pOffset, pLength );
            }
        };
    }

    /**
     * A write that fails with a recoverable error (a dropped connection) runs again, its bytes
     * read anew (single put and part share that write job). Any other error ends the upload at once.
     */
    @Test
    public void writesRetryRecoverableErrors() throws Exception {
        byte[] data = random( 3 * PART + 1000 );
        File file = file( data );
        BaseProxySession retried = open( "PAGE", MULTIPART );
        try {
            retried.upload( failing( file, "retry/parts", 1, new SocketException( "dropped" ), new AtomicInteger() ) );
        } finally {
            retried.close();
        }
        assertStored( "retry/parts", data, true );
        IOException fatal = new IOException( "fatal" );
        AtomicInteger opens = new AtomicInteger();
        BaseProxySession session = open( "BLOCK", "" );
        try {
            session.upload( failing( file, "retry/fatal", Integer.MAX_VALUE, fatal, opens ) );
            fail( "upload without bytes accepted" );
        } catch( IOException e ) {
            assertSame( fatal, e );
            assertEquals( 1, opens.get() );
        } finally {
            session.close();
        }
    }

    /**
     * Interrupting the uploading thread when part 3 starts cancels the upload, which records the
     * parts done so far; a resume then uploads only the rest: the first parts, changed in the local
     * file meanwhile, keep their first bytes.
     */
    @Test
    public void cancelThenResume() throws Exception {
        mServices.shutdown();
        // One transfer thread: the parts run in order.
        mServices = new TrapServices( 1 );
        final long cut = 3 * PART;
        byte[] data = random( 6 * PART + 1000 );
        for( String api : new String[] { "BLOCK", "PAGE" } ) {
            String key = "resume/" + api;
            final Thread uploader = Thread.currentThread();
            final CountDownLatch cancelled = new CountDownLatch( 1 );
            TrapTransfer first = new TrapTransfer( "first", URI.create( "azu:///" + sContainer + "/" + key ), file( data ),
                                                   PART, false, true, true, null, null, null ) {
                @Override
                public InputStream openStream(long pOffset, long pLength) throws IOException {
                    if( pOffset == cut ) {
                        uploader.interrupt();
                        try {
                            cancelled.await( 10, TimeUnit.SECONDS );
                        } catch( InterruptedException e ) {
                            // ends below
                        }
                        throw new IOException( "Cut at " + cut );
                    }
                    return super.openStream( pOffset, pLength );
                }
            };
            BaseProxySession session = open( api, MULTIPART );
            try {
                try {
                    session.upload( first );
                    fail( api + ": not interrupted" );
                } catch( InterruptedException e ) {
                    cancelled.countDown();
                }
                if( "PAGE".equals( api ) ) {
                    assertEquals( String.valueOf( cut ), sCheck.getObjectProperties( sContainer, key ).getMetadata()
                            .getSingleValue( "SolrafenMultipartLcb" ) );
                }
                byte[] changed = data.clone();
                Arrays.fill( changed, 0, (int) cut, (byte) 0 );
                session.upload( transfer( file( changed ), key, CHUNK, true, null ) );
            } finally {
                session.close();
            }
            assertStored( key, data, "PAGE".equals( api ) );
        }
    }

    /**
     * The start's put command: SIGTERM (as Ctrl-C) during the upload cancels it, which records the
     * lowest contiguous byte; a put with resume then completes the blob.
     */
    @Test
    public void putCommandCancelledBySigtermThenResumed() throws Exception {
        byte[] data = random( 1000000 );
        String path = file( data ).getPath();
        String blob = "/" + sContainer + "/put/page";
        // 512-byte parts: the upload takes seconds.
        Process put = StandIn.start( ProxyStart.class, "azu://127.0.0.1/?solrafen.azure.api=PAGE"
                + "&solrafen.transfer.upload.part-size=512&solrafen.transfer.single-put.max-size=100000", "put", path, blob );
        Thread drain = new Thread( () -> {
            try( InputStream in = put.getErrorStream() ) {
                in.transferTo( OutputStream.nullOutputStream() );
            } catch( IOException e ) {
                // the process ended
            }
        } );
        drain.start();
        long until = System.currentTimeMillis() + 30000;
        while( sCheck.getObjectProperties( sContainer, "put/page" ) == null && System.currentTimeMillis() < until ) {
            Thread.sleep( 50 );
        }
        Thread.sleep( 700 );
        // SIGTERM; unlike Process.destroy(), it leaves the pipes open while the start cancels.
        put.toHandle().destroy();
        assertTrue( "put still running", put.waitFor( 30, TimeUnit.SECONDS ) );
        drain.join();
        long lcb = Long.parseLong( sCheck.getObjectProperties( sContainer, "put/page" ).getMetadata()
                .getSingleValue( "SolrafenMultipartLcb" ) );
        assertTrue( "lcb " + lcb, lcb > 0 && lcb < data.length );

        // The rest, from the recorded byte, in parts of 64 KiB.
        StandIn.Run resumed = StandIn.run( ProxyStart.class, "azu://127.0.0.1/?solrafen.azure.api=PAGE&" + MULTIPART,
                                           "put", path, blob, "resume" );
        assertEquals( resumed.err, 0, resumed.status );
        assertTrue( resumed.out, resumed.out.startsWith( "Uploaded [" + path + "] to [" + blob + "]: 1000000 bytes, MULTIPART" ) );
        assertStored( "put/page", data, true );
    }

    /** Job 6: uploads and sessions the proxy refuses. */
    @Test
    public void refusedUploads() throws Exception {
        byte[] data = random( 200000 );
        // The page API needs parts aligned on 512 bytes; the block API does not.
        String unalignedParts = "solrafen.transfer.upload.part-size=100000&solrafen.transfer.single-put.max-size=100000";
        try {
            upload( "PAGE", unalignedParts, "refused/page", CHUNK, data );
            fail( "unaligned part size accepted" );
        } catch( IllegalArgumentException e ) {
            assertTrue( e.getMessage(), e.getMessage().contains( "512 bytes aligned" ) );
        }
        upload( "BLOCK", unalignedParts, "refused/block", CHUNK, data );
        // An unaligned chunk size on the page API is gathered into parts of the (aligned) part size.
        upload( "PAGE", MULTIPART, "refused/chunk", 1000, data );
        assertStored( "refused/chunk", data, true );

        // A directory at the destination path.
        upload( "BLOCK", "", "refused/dir/inner", CHUNK, new byte[] { 1 } );
        try {
            upload( "BLOCK", "", "refused/dir", CHUNK, new byte[] { 2 } );
            fail( "upload over a directory accepted" );
        } catch( InvalidRequestException e ) {
            assertEquals( TrapError.PATH_ALREADY_EXISTS, e.getError() );
        }

        // Session URIs the factory rejects (no credentials), and an unknown scheme.
        for( String uri : new String[] { "azure-block:%7B%7D", "ftp://127.0.0.1/" } ) {
            try {
                mServices.openSession( URI.create( uri ) ).close();
                fail( uri + " accepted" );
            } catch( InvalidRequestException e ) {
                assertEquals( uri, TrapError.SESSION_INIT_FAILURE, e.getError() );
            }
        }
    }
}
