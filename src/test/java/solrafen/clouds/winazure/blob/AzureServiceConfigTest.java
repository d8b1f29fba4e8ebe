package solrafen.clouds.winazure.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import solrafen.frameworks.config.ConfigProps;

import java.net.URI;
import java.util.Properties;

import org.junit.Test;

/**
 * Job 9: service settings from azure.properties and from a session URI, toProperties, the user
 * agent; then the rules behind them: the SAS query string and the lock-duration bounds.
 */
public class AzureServiceConfigTest {

    private static AzureServiceConfig config(String... pKeyValues) {
        Properties p = new Properties();
        for (int i = 0; i < pKeyValues.length; i += 2) {
            p.setProperty(pKeyValues[i], pKeyValues[i + 1]);
        }
        return AzureService.createServiceConfig(p);
    }

    @Test
    public void settingsFromFileAndUri() throws Exception {
        Properties file = ConfigProps.loadFrom(AzureServiceConfigTest.class, "azure.properties");
        AzureSession s = new AzureSession((String) null, (String) null);
        AzureServiceConfig c = s.getServiceConfig();
        assertEquals(file.getProperty("solrafen.azure.endpoint.host"), c.getAzureEndpoint());
        assertEquals(file.getProperty("solrafen.azure.endpoint.http.port"), String.valueOf(c.getHttpPort()));
        assertEquals(false, c.isHttpsOnly());
        assertEquals(true, c.isUriPathStyle());
        assertEquals("STATUS", c.getCheckBucketStatus());
        // Outside a jar there is no product version.
        assertEquals("APN/1.0 Solrafen/1.0 EnterpriseServer/x.x.x", c.getHttpConfig().getUserAgent());

        // The public host keeps the configured end point; the query settings reach the nested configs.
        s.configureFromUri(URI.create("azu://blob.core.windows.net/?solrafen.azure.list.chunk-size=7"
                + "&solrafen.http.retry.max=9&solrafen.transfer.upload.part-size=1024&solrafen.azure.api=PAGE"));
        assertEquals(file.getProperty("solrafen.azure.endpoint.host"), c.getAzureEndpoint());
        assertEquals(7, c.getListChunkSize());
        assertEquals(9, c.getHttpConfig().getRetryMax());
        assertEquals(1024, c.getTransferConfig().getUploadPartSize());
        assertEquals(AzureApi.PAGE, c.getAzureAPI());
        s.configureFromUri(URI.create("azu://id:key@other.host/"));
        assertEquals("other.host", c.getAzureEndpoint());
        // The session's copy is its own.
        assertEquals(1000, new AzureSession((String) null, (String) null).getServiceConfig().getListChunkSize());

        Properties round = c.toProperties();
        assertEquals("9", round.getProperty("solrafen.http.retry.max"));
        assertEquals("1024", round.getProperty("solrafen.transfer.upload.part-size"));
        assertEquals(round, AzureService.createServiceConfig(round).toProperties());
        // A user agent already set is kept.
        assertEquals("mine", config("solrafen.http.user-agent", "mine").getHttpConfig().getUserAgent());
    }

    /** The SAS query string: sv, sr, st, se, sp, si, sig in that order, values encoded. */
    @Test
    public void sharedAccessSignature() {
        assertNull(config("sv", "2021-08-06", "sp", "r").getSharedAccessSignature(true));
        AzureServiceConfig c = config("sig", "a+b/c=", "sp", "rl", "se", "2099-01-01T00:00:00Z",
                "sr", "c", "sv", "2021-08-06");
        assertEquals("sv=2021-08-06&sr=c&se=2099-01-01T00%3A00%3A00Z&sp=rl&sig=a%2Bb%2Fc%3D",
                c.getSharedAccessSignature(true));
        assertEquals("sv=2021-08-06&sr=c&se=2099-01-01T00%3A00%3A00Z&sp=rl&sig=xxxxx",
                c.getSharedAccessSignature(false));
        assertEquals("st=1&si=id&sig=s", config("si", "id", "sig", "s", "st", "1").getSharedAccessSignature(true));
    }

    /** Lock duration: -1 (no limit) and [15, 60] are kept, anything else becomes 60. */
    @Test
    public void lockDurationBounds() {
        int[][] cases = {{-1, -1}, {15, 15}, {60, 60}, {14, 60}, {61, 60}, {-5, 60}};
        for (int[] c : cases) {
            assertEquals("lock " + c[0], c[1],
                    config("solrafen.azure.lock-duration", String.valueOf(c[0])).getLockDuration());
        }
    }
}
