package solrafen.clouds.winazure.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.StandIn;
import solrafen.frameworks.browse.BrowseEntry;
import solrafen.frameworks.browse.BrowseErrCode;
import solrafen.frameworks.browse.BrowseException;
import solrafen.frameworks.browse.BrowseSession;
import solrafen.frameworks.config.ConfigProps;
import solrafen.transfer.proxy.ProxyStart;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.soyatec.windowsazure.blob.IBlockBlob;

/**
 * Job 7: browsing Azure blob storage through AzureSession.createBrowseSession(), against the
 * Blob service stand-in.
 */
public class AzureBrowseSessionTest {

    /** A browse call, for the error checks. */
    private interface Call {
        void run() throws Exception;
    }

    private static AzureSession sSession;
    private static BrowseSession sBrowse;
    /** The container of the tests, as a path: "/NAME". */
    private static String sC;

    @BeforeClass
    public static void connect() throws Exception {
        sSession = StandIn.connect();
        sBrowse = sSession.createBrowseSession();
        sC = "/" + StandIn.newContainer();
        assertTrue(sBrowse.remoteMkdir(uri(sC), false, null));
    }

    @AfterClass
    public static void disconnect() throws Exception {
        sBrowse.rm(uri(sC));
        sSession.disconnect();
    }

    /** A storage path as the proxy start makes it: azu:///container/key. */
    private static URI uri(String pPath) throws Exception {
        return new URI("azu", "", pPath, null, null);
    }

    /** Uploads pText to the path /container/key. */
    private static byte[] put(String pPath, String pText) throws Exception {
        byte[] data = pText.getBytes(StandardCharsets.UTF_8);
        int slash = pPath.indexOf('/', 1);
        sSession.upload(pPath.substring(1, slash), pPath.substring(slash + 1), new ByteArrayInputStream(data),
            data.length, null, null);
        return data;
    }

    /** Entries as "name/" (directories) or "name length". */
    private static List<String> show(List<BrowseEntry> pEntries) {
        List<String> result = new ArrayList<>();
        for (BrowseEntry e : pEntries) {
            result.add(e.isDirectory() ? e.getName() + "/" : e.getName() + " " + e.getLength());
        }
        return result;
    }

    private static void assertError(BrowseErrCode pCode, Call pCall) throws Exception {
        try {
            pCall.run();
            fail("expected " + pCode);
        } catch (BrowseException e) {
            assertEquals(e.toString(), pCode, e.getBrowseErrCode());
        }
    }

    /**
     * mkdir of a container and of a folder, ls, stat, cp, mv, du, md5sum, info, df, and rm of a file,
     * a folder and the container.
     */
    @Test
    public void browsesFilesAndFolders() throws Exception {
        String cont = StandIn.newContainer();
        String c = "/" + cont;
        assertTrue(sBrowse.remoteMkdir(uri(c), false, null));
        assertTrue(sBrowse.remoteMkdir(uri(c + "/d"), false, null));
        assertNotNull(sSession.getObjectProperties(cont, "d/" + AzureSession.SOLRAFEN_FOLDER_SUFFIX));
        assertFalse(sBrowse.remoteMkdir(uri(c + "/d/"), false, null));
        byte[] data = put(c + "/d/a.txt", "hello browse");
        put(c + "/d/sub/b.txt", "x");

        assertTrue(show(sBrowse.ls(uri("/"))).contains(cont + "/"));
        assertEquals(List.of("sub/", "a.txt 12"), show(sBrowse.ls(uri(c + "/d/"))));
        assertEquals(List.of("a.txt 12"), show(sBrowse.ls(uri(c + "/d/a.txt"))));
        assertEquals(List.of("a.txt 12", "d/", cont + "/"),
            show(List.of(sBrowse.stat(uri(c + "/d/a.txt")), sBrowse.stat(uri(c + "/d")), sBrowse.stat(uri(c)))));
        assertEquals(0666, sBrowse.stat(uri(c + "/d/a.txt")).getPermissions());

        sBrowse.cp(uri(c + "/d/a.txt"), uri(c + "/d/sub/"));
        sBrowse.mv(uri(c + "/d/sub/a.txt"), uri(c + "/e.txt"));
        assertEquals(List.of("b.txt 1"), show(sBrowse.ls(uri(c + "/d/sub/"))));
        assertEquals(List.of("d/", "e.txt 12"), show(sBrowse.ls(uri(c + "/"))));
        assertEquals(13, sBrowse.du(uri(c + "/d/")));
        assertEquals(25, sBrowse.du(uri(c)));
        assertEquals(12, sBrowse.du(uri(c + "/e.txt")));

        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data)),
            sBrowse.remoteMd5sum(uri(c + "/e.txt")));
        assertEquals("as_ls:as_rm:as_mv(file):as_cp(file):as_du:as_mkdir", sBrowse.remoteInfo(uri("/")));
        assertNull(sBrowse.remoteDf(uri("/")));

        sBrowse.rm(uri(c + "/e.txt"));
        sBrowse.rm(uri(c + "/d"));
        assertEquals(List.of(), sBrowse.ls(uri(c + "/")));
        sBrowse.rm(uri(c));
        assertFalse(show(sBrowse.ls(uri("/"))).contains(cont + "/"));
    }

    /** mkdir needs the parent folder; the setting that forbids mkdir makes it succeed doing nothing. */
    @Test
    public void mkdirRules() throws Exception {
        assertError(BrowseErrCode.NO_PARENT_DIRECTORY, () -> sBrowse.remoteMkdir(uri(sC + "/p/q"), false, null));

        AzureSession session = StandIn.connect();
        session.configureFromUri(URI.create("azu://127.0.0.1/?solrafen.session.browse.mkdir.allowed=false"));
        BrowseSession browse = session.createBrowseSession();
        assertTrue(browse.remoteMkdir(uri(sC + "/p/q"), true, null));
        assertError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, () -> browse.stat(uri(sC + "/p")));
        assertEquals("as_ls:as_rm:as_mv(file):as_cp(file):as_du", browse.remoteInfo(uri("/")));
        session.disconnect();
    }

    /** rm of a folder deletes all its files, in two delete batches (50 and 1 files). */
    @Test
    public void rmDeletesInBatches() throws Exception {
        for (int i = 0; i < 51; i++) {
            put(sC + "/many/f" + i, "");
        }
        assertEquals(51, sBrowse.ls(uri(sC + "/many/")).size());
        sBrowse.rm(uri(sC + "/many/"));
        assertEquals(0, sSession.listObjects(sC.substring(1), "many/").length);
    }

    /**
     * A block-API upload in progress (uncommitted blocks, one missing) is shown as NAME.partial, as
     * long as its lowest contiguous byte. A page-API upload in progress (its first section done)
     * keeps a .partial record beside the blob: listing them must not fail (its size is the record's
     * own, no progress of a page upload being read there).
     */
    @Test
    public void showsUploadsInProgress() throws Exception {
        IBlockBlob blob = sSession.getBlockBlob(sC.substring(1), null, null, "up/x.bin");
        for (long offset : new long[]{0, 1000, 3000}) {
            sSession.uploadBlock(blob, offset, new ByteArrayInputStream(new byte[1000]), 1000);
        }
        assertEquals(List.of("x.bin.partial 2000"), show(sBrowse.ls(uri(sC + "/up/"))));
        assertEquals(2000, sBrowse.stat(uri(sC + "/up/x.bin.partial")).getLength());

        File file = File.createTempFile("section", ".bin");
        file.deleteOnExit();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(4 * 1024 * 1024);
        }
        StandIn.Run put = StandIn.run(ProxyStart.class,
            "azu://127.0.0.1/?solrafen.azure.api=PAGE&solrafen.transfer.upload.part-size=1048576", "put",
            file.getPath(), sC + "/pg/x.bin", "section=0:1048576:u1");
        assertEquals(put.err, 0, put.status);
        List<String> names = new ArrayList<>();
        for (BrowseEntry e : sBrowse.ls(uri(sC + "/pg/"))) {
            names.add(e.getName());
        }
        assertEquals(List.of("x.bin", "x.bin.partial"), names);
    }

    /** The proxy start runs a browse command on its session and prints the result. */
    @Test
    public void proxyStartPrintsListing() throws Exception {
        put(sC + "/px/f.txt", "12345");
        StandIn.Run ls = StandIn.run(ProxyStart.class, "azu://127.0.0.1/", "ls", sC + "/px/");
        assertEquals(ls.err, 0, ls.status);
        assertTrue(ls.out, ls.out.matches("- 666 +5 \\S+ f\\.txt\\R"));
    }

    /** Storage and other failures become browse errors. */
    @Test
    public void mapsErrors() throws Exception {
        String none = sC + "/none";
        assertError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, () -> sBrowse.ls(uri("/" + StandIn.newContainer() + "/")));
        assertError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, () -> sBrowse.stat(uri(none)));
        assertError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, () -> sBrowse.rm(uri(none + "/")));
        assertError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, () -> sBrowse.mv(uri(none), uri(sC + "/x")));
        assertError(BrowseErrCode.NO_SUCH_FILE_OR_DIRECTORY, () -> sBrowse.remoteMd5sum(uri(none)));
        // the service refuses the container name (400); a path without container
        assertError(BrowseErrCode.SESSION_OPERATION_ERROR, () -> sBrowse.remoteMkdir(uri("/Bad_Name"), false, null));
        assertError(BrowseErrCode.SESSION_OPERATION_ERROR, () -> sBrowse.rm(uri("/")));

        AzureSession wrongKey = new AzureSession(
            ConfigProps.loadFrom(AzureBrowseSessionTest.class, "as_azu.properties").getProperty("azu.accessId"),
            Base64.getEncoder().encodeToString(new byte[64]));
        wrongKey.connect();
        assertError(BrowseErrCode.SESSION_AUTHENTICATION_FAILURE, () -> wrongKey.createBrowseSession().ls(uri("/")));
        wrongKey.disconnect();
    }
}
