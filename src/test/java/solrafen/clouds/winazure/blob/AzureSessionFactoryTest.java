package solrafen.clouds.winazure.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import solrafen.StandIn;
import solrafen.clouds.winazure.blob.azure4j.AsBlobStorageRest;
import solrafen.frameworks.config.ConfigProps;
import solrafen.frameworks.remote.CloudStorageAccessParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.soyatec.windowsazure.blob.IBlobProperties;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.fasterxml.jackson.databind.JsonMappingException;

/**
 * Job 8: AzureSessionFactory.createAzureSession for each access scheme, and its validation.
 */
public class AzureSessionFactoryTest {

    private static final String ACCOUNT;
    private static final String KEY;
    private static final String HOST;

    static {
        Properties creds = ConfigProps.loadFrom(AzureSessionFactoryTest.class, "as_azu.properties");
        ACCOUNT = creds.getProperty("azu.accessId");
        KEY = creds.getProperty("azu.secretKey");
        HOST = ConfigProps.loadFrom(AzureSessionFactoryTest.class, "azure.properties").getProperty("solrafen.azure.endpoint.host");
    }

    private static AzureSession create(String pScheme, String pJson) throws Exception {
        return AzureSessionFactory.createAzureSession(new URI(pScheme, pJson, null));
    }

    private static String keyCreds() {
        return "{\"type\":\"key\",\"account\":\"" + ACCOUNT + "\",\"key\":\"" + KEY + "\"";
    }

    /**
     * An account SAS (blob service, version 2021-08-06) signed with the account key. The code takes
     * the account from the URL's first host label, so the URL names the account's public host; the
     * session still goes to the endpoint of azure.properties.
     */
    private static String sasUrl(String pPermissions) throws Exception {
        String sv = "2021-08-06", se = "2099-01-01T00:00:00Z";
        String toSign = String.join("\n", ACCOUNT, pPermissions, "b", "sco", "", se, "", "", sv, "", "");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(KEY), "HmacSHA256"));
        String sig = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        return "http://" + ACCOUNT + ".blob.core.windows.net/?sv=" + sv + "&ss=b&srt=sco&sp=" + pPermissions
                + "&se=" + URLEncoder.encode(se, StandardCharsets.UTF_8)
                + "&sig=" + URLEncoder.encode(sig, StandardCharsets.UTF_8);
    }

    private static String upload(AzureSession pSession, String pContainer, String pKey) throws Exception {
        pSession.upload(pContainer, pKey, new ByteArrayInputStream(new byte[10]), 10, null, null);
        for (IBlobProperties p : pSession.listObjects(pContainer, pKey)) {
            return p.getBlobType().toString();
        }
        return null;
    }

    /** azure, azure-block and azure-page: a key access, the last two choosing the API. */
    @Test
    public void keyAccesses() throws Exception {
        String cont = StandIn.newContainer();
        String[][] cases = {
            {"azure", "{\"credentials\":" + keyCreds() + ",\"storage_endpoint\":\"" + HOST + "\"}}", "BLOCK"},
            {"azure-block", "{\"credentials\":" + keyCreds() + "},\"storage_endpoint\":\"" + HOST + "\"}", "BLOCK"},
            {"azure-page", "{\"credentials\":" + keyCreds() + "},\"storage_endpoint\":\"" + HOST + "\"}", "PAGE"},
        };
        for (String[] c : cases) {
            AzureSession s = create(c[0], c[1]);
            assertEquals(c[0], c[2], s.getServiceConfig().getAzureAPI().name());
            s.connect();
            try {
                s.createBucket(cont, null, null, null);
                assertEquals(c[0], c[2].equals("PAGE") ? "PageBlob" : "BlockBlob", upload(s, cont, c[0]));
            } finally {
                s.disconnect();
            }
        }
    }

    /**
     * azure-sas: a session with the SAS's rights; without w or d it is read-only. Neither the
     * access as shown nor the log of a failed request holds the signature.
     */
    @Test
    public void sasAccess() throws Exception {
        String cont = StandIn.newContainer();
        String sasUrl = sasUrl("rwdlc");
        String sig = sasUrl.replaceAll(".*&sig=", "");
        URI access = new URI("azure-sas", "{\"credentials\":{\"shared_access_url\":\"" + sasUrl + "\"}}", null);
        String shown = new CloudStorageAccessParser<>(AzureAccess.AzureSasAccess.class).parse(access).toString();
        assertFalse(shown, shown.contains(sig));
        AzureSession rw = AzureSessionFactory.createAzureSession(access);
        rw.connect();
        assertTrue(rw.isWriteAllowed());
        assertEquals("BlockBlob", upload(rw, cont, "by-sas"));
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        Logger restLog = (Logger) LoggerFactory.getLogger(AsBlobStorageRest.class);
        restLog.addAppender(log);
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken source");
            }
        };
        try {
            rw.upload(cont, "broken", broken, 10, null, null);
            fail("uploaded a broken stream");
        } catch (Exception e) {
            String logged = log.list.toString();
            assertTrue(logged, logged.contains("Received exception for <PUT "));
            assertFalse(logged, logged.contains(sig));
        } finally {
            restLog.detachAppender(log);
        }
        rw.disconnect();

        AzureSession ro = create("azure-sas", "{\"credentials\":{\"shared_access_url\":\"" + sasUrl("rl") + "\"}}");
        ro.connect();
        assertFalse(ro.isWriteAllowed());
        assertEquals(1, ro.listObjects(cont, null).length);
        ro.disconnect();
    }

    @Test
    public void validationErrors() throws Exception {
        String noSig = sasUrl("rl").replaceAll("&sig=.*", "");
        String[][] cases = {
            {"azure", "{}", "No credentials defined."},
            {"azure", "{\"credentials\":{\"type\":\"key\",\"account\":\"" + ACCOUNT + "\"}}", "No key provided."},
            {"azure-sas", "{\"credentials\":{\"shared_access_url\":\"" + noSig + "\"}}", "No signature in shared url."},
            {"azure-block", "{\"type\":\"azure-page\",\"credentials\":" + keyCreds() + "}}", null},
        };
        for (String[] c : cases) {
            try {
                create(c[0], c[1]);
                fail("accepted " + c[1]);
            } catch (IllegalStateException e) {
                assertEquals(c[2], e.getMessage());
            } catch (JsonMappingException e) {
                assertEquals(c[1], null, c[2]);
            }
        }
        try {
            create("s3", "{}");
            fail("accepted s3");
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown URI scheme [s3]", e.getMessage());
        }
    }
}
