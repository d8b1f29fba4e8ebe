package solrafen.clouds.winazure.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.StandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.soyatec.windowsazure.blob.IBlobContainer;
import org.soyatec.windowsazure.error.StorageErrorCode;
import org.soyatec.windowsazure.error.StorageException;
import org.soyatec.windowsazure.error.StorageServerException;

/**
 * Job 12: containers, and refused requests mapped to their error code.
 */
public class AzureContainersTest {

    private AzureSession mSession;

    @Before
    public void connect() throws Exception {
        mSession = StandIn.connect();
    }

    @After
    public void disconnect() {
        mSession.disconnect();
    }

    private boolean listed(String pContainer) throws Exception {
        return Arrays.stream(mSession.listBuckets()).map(IBlobContainer::getName).anyMatch(pContainer::equals);
    }

    private void upload(String pContainer) throws Exception {
        mSession.upload(pContainer, "a/b", new ByteArrayInputStream(new byte[3]), 3, null, null);
    }

    private static void refused(StorageErrorCode pCode, Callable<?> pCall) throws Exception {
        try {
            pCall.call();
            fail("not refused: " + pCode);
        } catch (StorageServerException e) {
            assertEquals(pCode, e.getErrorCode());
            assertEquals(404, e.getStatusCode());
        }
    }

    @Test
    public void createListDelete() throws Exception {
        String c = StandIn.newContainer();
        assertEquals(c, mSession.createBucket(c, null, null, null).getName());
        assertTrue(listed(c));
        upload(c);
        try {
            mSession.deleteBucket(c, false);
            fail("deleted a container that is not empty");
        } catch (StorageException e) {
            assertEquals("Cannot delete <" + c + ">: not empty", e.getMessage());
        }
        assertTrue(listed(c));
        mSession.deleteBucket(c, true);
        assertFalse(listed(c));

        refused(StorageErrorCode.ContainerNotFound, () -> {
            mSession.deleteBucket(c, false);
            return null;
        });
        String other = StandIn.newContainer();
        mSession.createBucket(other, null, null, null);
        refused(StorageErrorCode.BlobNotFound,
                () -> mSession.download(URI.create("azu:///" + other + "/none"), 0L, null, new ByteArrayOutputStream()));
    }

    /** With STATUS (azure.properties) a missing container is created; with NONE it is not. */
    @Test
    public void ensureContainerStatusCheck() throws Exception {
        String c = StandIn.newContainer();
        mSession.ensureContainer(c, null, null);
        assertTrue(listed(c));

        mSession.configureFromUri(URI.create("azu:///?solrafen.azure.check-container-status=NONE"));
        String none = StandIn.newContainer();
        mSession.ensureContainer(none, null, null);
        assertFalse(listed(none));
        refused(StorageErrorCode.ContainerNotFound, () -> {
            upload(none);
            return null;
        });
    }
}
