/*
 * Runs the blob command line through StandIn with different argument sets and checks each run's
 * exit status and printed output. uploadDownloadList chains an upload, a download and a listing
 * against one fresh container, so each later step depends on the blob the first one wrote.
 * helpAndMistakes checks that help and bad input print usage and stop before any transfer or
 * listing.
 */
package solrafen.clouds.winazure.blob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import solrafen.StandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 1-4: the blob command line, each start in its own JVM (usage() ends the JVM).
 */
public class AzureSessionMainTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Each Run carries the captured out and err text and the exit status; the assertions pass err
     * or out as the failure message, so a failed check shows what the run printed.
     */
    private static StandIn.Run run(String... pArgs) throws Exception {
        return StandIn.run(AzureSession.class, pArgs);
    }

    /** Jobs 1-3: upload a page blob, download it padded to 512 bytes, list the container. */
    @Test
    public void uploadDownloadList() throws Exception {
        String cont = "-cont=" + StandIn.newContainer();
        // These are 16 bytes, and a page blob is stored in 512-byte pages, so the blob reports
        // length 512 and downloads as these bytes followed by 496 zeros, which is the array that
        // Arrays.copyOf builds below.
        byte[] data = "hello page blob\n".getBytes(StandardCharsets.UTF_8);
        File f = mTmp.newFile("f.txt");
        Files.write(f.toPath(), data);
        // The same line is expected after the upload and in the listing; there a varying last-mod
        // value follows it, so only its label is matched.
        String line = "name: x, type: PageBlob, length: 512";

        StandIn.Run up = run("-up", "-file=" + f, "-o=x", cont);
        assertEquals(up.err, 0, up.status);
        assertTrue(up.out, up.out.startsWith("Performing upload: true, download: false"));
        assertTrue(up.out, up.out.contains(line));

        // Unlike f, g is not created beforehand; the download run writes it.
        File g = new File(mTmp.getRoot(), "g.bin");
        StandIn.Run down = run("-down", "-o=x", "-file=" + g, cont);
        assertTrue(down.out, down.out.contains("Performing upload: false, download: true"));
        assertArrayEquals(Arrays.copyOf(data, 512), Files.readAllBytes(g.toPath()));

        // With neither -up nor -down, the run lists the container, which is fresh and so holds
        // exactly the one uploaded blob and no directories.
        StandIn.Run ls = run(cont);
        assertTrue(ls.out, ls.out.contains("Directories: 0\nBlobs: 1\n" + line + ", last-mod: "));
    }

    /** Job 4: help and input mistakes print the reason, then the usage. */
    @Test
    public void helpAndMistakes() throws Exception {
        StandIn.Run help = run("-h");
        assertEquals(0, help.status);
        assertTrue(help.out, help.out.startsWith("Usage: WinAzureSession [-up"));
        assertFalse(help.out, help.out.contains("Performing"));

        String cont = "-cont=" + StandIn.newContainer();
        String missing = new File(mTmp.getRoot(), "none.txt").getAbsolutePath();
        // Cases come in pairs: the even entry holds the arguments, and the next one holds the
        // expected reason. The cases are -up without -file, -down without -o, and -file naming a
        // path never created.
        String[][] cases = {
            {"-up", cont}, {"Upload requested but no source file specified.\nUsage: "},
            {"-down", "-file=" + missing, cont}, {"Download requested but no source blob specified.\nUsage: "},
            {"-up", "-file=" + missing, cont}, {"***** File not found: " + missing + "\n*****"},
        };
        for (int i = 0; i < cases.length; i += 2) {
            StandIn.Run r = run(cases[i]);
            // Status is 0 even for mistakes; the checks that follow see usage and no listing
            // instead.
            assertEquals(r.err, 0, r.status);
            assertTrue(r.out, r.out.contains(cases[i + 1][0]));
            assertTrue(r.out, r.out.contains("-cont: specifies the container."));
            assertFalse(r.out, r.out.contains("Blobs:"));
        }
    }
}
