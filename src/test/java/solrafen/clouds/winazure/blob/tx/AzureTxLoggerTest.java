/*
 * Captures every message of the "solrafen.tx" logger in a list appender that is attached before
 * each test and detached after it. Each message is split into columns, then checked: a header
 * line, then one line per HTTP call carrying its sequence number, method, status and request id. A
 * second session points at port 1, where no server answers, to check the line written for a call
 * that fails.
 */
package solrafen.clouds.winazure.blob.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.StandIn;
import solrafen.clouds.winazure.blob.AzureSession;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Job 10: the transaction log of a session, one line per HTTP call under the column headers.
 */
public class AzureTxLoggerTest {

    /**
     * The cast to the logback Logger is needed to add appenders, so SLF4J must be bound to
     * logback.
     */
    private final Logger mTx = (Logger) LoggerFactory.getLogger("solrafen.tx");
    private final ListAppender<ILoggingEvent> mLines = new ListAppender<>();

    @Before
    public void attach() {
        // A ListAppender records nothing until it is started.
        mLines.start();
        mTx.addAppender(mLines);
    }

    @After
    public void detach() {
        mTx.detachAppender(mLines);
    }

    private List<String[]> lines() {
        // The limit of -1 keeps trailing empty columns, so the column counts below stay exact.
        return mLines.list.stream().map(e -> e.getFormattedMessage().split("\t ", -1)).collect(Collectors.toList());
    }

    @Test
    public void oneLinePerCall() throws Exception {
        AzureSession s = StandIn.connect();
        s.listBuckets();
        try {
            s.deleteBucket(StandIn.newContainer(), false);
            fail("deleted a missing container");
        } catch (Exception expected) {
        }
        s.disconnect();

        List<String[]> lines = lines();
        // One header line, then the two calls; disconnecting adds no line.
        assertEquals(3, lines.size());
        assertEquals(AzureTxLogger.XMS_REQUEST_ID, lines.get(0)[6]);
        String[][] calls = {{"1", "GET", "200"}, {"2", "GET", "404"}};
        for (int i = 0; i < calls.length; i++) {
            String[] l = lines.get(i + 1);
            assertEquals(14, l.length);
            assertEquals(String.join(",", calls[i]), String.join(",", l[0], l[1], l[2]));
            // A request id is 36 characters of hex digits and dashes.
            assertTrue(l[6], l[6].matches("[0-9a-f-]{36}"));
        }

        // A call that gets no response: its line ends with the error.
        mLines.list.clear();
        s = new AzureSession((String) null, (String) null);
        s.configureFromUri(URI.create("azu:///?solrafen.azure.endpoint.http.port=1"));
        s.connect();
        try {
            s.listBuckets();
            fail("listed without a server");
        } catch (Exception expected) {
        }
        s.disconnect();
        String[] l = lines().get(1);
        // With no response, the status is 0 and the request id is "-".
        assertEquals("1,GET,0,-", String.join(",", l[0], l[1], l[2], l[6]));
        // The error is an extra column at index 14, after the 14 columns of an ordinary line.
        assertTrue(l[14], l[14].startsWith("Wrapped for log: "));
    }
}
