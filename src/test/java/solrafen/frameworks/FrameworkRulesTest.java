package solrafen.frameworks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.clouds.winazure.blob.model.AzurePart;
import solrafen.frameworks.io.PaddingInputStream;
import solrafen.frameworks.net.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

/**
 * The rules the upload and download jobs rest on: the interval set behind the bytes of the parts,
 * page padding, the total size of a Content-Range.
 */
public class FrameworkRulesTest {

    private static AzurePart part(long pOffset, long pSize) {
        return new AzurePart("id" + pOffset, pOffset, pSize);
    }

    @Test
    public void intervals() {
        assertEquals(12, AzurePart.getTotalBytes(new AzurePart[] {part(8, 4), part(0, 4), part(4, 4)}, true));
        assertEquals(0, AzurePart.getTotalBytes(new AzurePart[0], true));
        // A gap, a missing start, or an overlap: counted when tolerated, refused otherwise.
        Object[][] bad = {
            {new AzurePart[] {part(0, 4), part(8, 4)}, 8L, "Found missing parts"},
            {new AzurePart[] {part(4, 4)}, 4L, "Found missing parts"},
            {new AzurePart[] {part(0, 4), part(2, 4)}, 6L, "Overlapping parts "},
        };
        for (Object[] b : bad) {
            assertEquals(b[1], AzurePart.getTotalBytes((AzurePart[]) b[0], false));
            try {
                AzurePart.getTotalBytes((AzurePart[]) b[0], true);
                fail("accepted " + b[2]);
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith((String) b[2]));
            }
        }
    }

    /** Page padding: the source, then zeros; mark/reset (used to resend a page) restores both. */
    @Test
    public void padding() throws Exception {
        InputStream in = new PaddingInputStream(new ByteArrayInputStream(new byte[] {(byte) 0xff, 2, 3}), 2);
        assertTrue(in.markSupported());
        in.mark(16);
        assertEquals(0xff, in.read());
        assertArrayEquals(new byte[] {2, 3, 0, 0}, in.readAllBytes());
        assertEquals(-1, in.read());
        in.reset();
        assertArrayEquals(new byte[] {(byte) 0xff, 2, 3, 0, 0}, in.readAllBytes());
    }

    @Test
    public void contentRangeTotal() {
        assertEquals(Long.valueOf(4096), HttpUtil.totalSizeFromContentRange("bytes 3072-4095/4096"));
        assertNull(HttpUtil.totalSizeFromContentRange("bytes 0-9/*"));
        assertNull(HttpUtil.totalSizeFromContentRange(null));
        try {
            HttpUtil.totalSizeFromContentRange("bytes 0-9/x");
            fail("parsed a bad total");
        } catch (NumberFormatException expected) {
        }
    }
}
