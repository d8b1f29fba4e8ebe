package solrafen;

import solrafen.clouds.winazure.blob.AzureSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Test helper: sessions on the Blob service stand-in (Azurite, started around the tests by
 * stubs/azurite/azurite.sh; stubs/azurite/conf is on the test class path) and starts run in
 * their own JVM, the way a user runs them.
 */
public final class StandIn {

    private StandIn() {
    }

    /** A connected session with the stand-in account's credentials from the class path. */
    public static AzureSession connect() throws Exception {
        AzureSession session = new AzureSession((String) null, (String) null);
        session.connect();
        return session;
    }

    /** A container name no other test uses. */
    public static String newContainer() {
        return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    /** What a start printed and its exit status. */
    public static final class Run {
        public final int status;
        public final String out;
        public final String err;

        Run(int pStatus, String pOut, String pErr) {
            status = pStatus;
            out = pOut;
            err = pErr;
        }
    }

    /** Runs pMain's main in a new JVM with the test class path, and waits for it. */
    public static Run run(Class<?> pMain, String... pArgs) throws IOException, InterruptedException {
        Process p = start(pMain, pArgs);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread t = new Thread(() -> copy(p.getErrorStream(), err));
        t.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(p.getInputStream(), out);
        int status = p.waitFor();
        t.join();
        return new Run(status, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** Starts pMain's main in a new JVM with the test class path; its output is the caller's. */
    public static Process start(Class<?> pMain, String... pArgs) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), pMain.getName()));
        cmd.addAll(Arrays.asList(pArgs));
        return new ProcessBuilder(cmd).start();
    }

    private static void copy(InputStream pIn, ByteArrayOutputStream pOut) {
        try (InputStream in = pIn) {
            in.transferTo(pOut);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
