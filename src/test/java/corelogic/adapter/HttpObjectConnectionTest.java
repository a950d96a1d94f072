/*
 * Exercises calling BLDs through a BLD server over HTTP. startServer copies the java/hello BLD
 * under the ext and java folders of target/test-remote/remote, starts BldServer in a child JVM
 * with the same class path, and polls its log for the address it reports to build url, which each
 * test then uses; stopServer destroys the process. The tests cover direct remote execution with
 * errors passed back, a refused connection, and a configuration that sends ext/ BLDs to the server
 * while keeping a local copy in step by modification time.
 */
package corelogic.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.cci.SimpleConnectionSpec;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BldServer;

/** BLDs run on another BLD server: the stand-in BldServer in its own JVM, with copies of java/hello. */
class HttpObjectConnectionTest {
    static File dir = new File("target/test-remote");
    static File remoteBld = new File(dir, "remote/ext/hello.xml");
    static Process server;
    static String url;

    @BeforeAll
    static void startServer() throws Exception {
        // The source BLD comes from the test application's BLD root; the copy under ext is the
        // remoteBld the filtered test runs and edits.
        File hello = new File(TestApp.start().getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY), "java/hello.xml");
        for (String name : new String[] {"ext", "java"}) {
            new File(dir, "remote/" + name).mkdirs();
            Files.copy(hello.toPath(), new File(dir, "remote/" + name + "/hello.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        File log = new File(dir, "server.log");
        // Output and errors both go to server.log, which supplies the address and is named in
        // failure messages; the work home system property keeps the child's work folder under the
        // test directory.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-DFENLEVEX_WORK_HOME=" + new File(dir, "work").getAbsolutePath(), BldServer.class.getName(), "0",
                new File(dir, "remote").getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // Polls every 200 ms until the log shows the address, failing at once if the process has
        // exited.
        while (url == null) {
            assertTrue(server.isAlive(), "BldServer stopped, see " + log);
            Thread.sleep(200);
            Matcher m = Pattern.compile("BldServer on (127.0.0.1:\\d+)").matcher(Files.readString(log.toPath()));
            url = m.find() ? "http://" + m.group(1) : null;
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    static DataSet kim() {
        DataSet in = new DataSet();
        in.put("NAME", "Kim");
        return in;
    }

    @Test
    void runsOnBldServerUrlAndPassesItsErrorBack() {
        BaseConnectionFactory factory = new BaseConnectionFactory();
        factory.setBldServerUrl(url);
        assertEquals("Hello Kim", factory.getConnection().createInteraction().execute("java/hello", kim()).getText("MESSAGE"));
        // Both getConnection overloads must reach the server and return its greeting.
        assertEquals("Hello Kim", factory.getConnection(new SimpleConnectionSpec()).createInteraction().execute("java/hello", kim()).getText("MESSAGE"));
        // A BLD missing on the server comes back as a ResourceException carrying the server's
        // message.
        ResourceException re = assertThrows(ResourceException.class, () -> factory.getConnection().createInteraction().execute("java/none", kim()));
        assertTrue(re.getMessage().contains("BLD not found"), re.getMessage());
    }

    @Test
    void refusedConnectionFails() throws Exception {
        BaseConnectionFactory factory = new BaseConnectionFactory();
        // Binding a free loopback port and closing it at the end of the try leaves a port nothing
        // listens on, so the call is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            factory.setBldServerUrl("http://127.0.0.1:" + s.getLocalPort());
        }
        assertThrows(ResourceException.class, () -> factory.getConnection().createInteraction().execute("java/hello", kim()));
    }

    @Test
    void filteredBldIsDownloadedWhenChangedAndRunRemotely() throws Exception {
        CoreApplication app = TestApp.start();
        String shipped = app.getAttributeText(CoreApplication.FENLEVEX_CONFIG_FILE);
        String shippedRoot = app.getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY);
        File config = new File(dir, "config.xml");
        // Rewrites the shipped config's server entry, by exact text match, to point at the test
        // server with the filter ext/.
        Files.writeString(config.toPath(), Files.readString(new File(shipped).toPath())
                .replace("serverUrl=\"http://127.0.0.1:9090\" filterExpress=\"\"", "serverUrl=\"" + url + "\" filterExpress=\"ext/\""));
        app.setAttribute(CoreApplication.FENLEVEX_CONFIG_FILE, config.getAbsolutePath());
        // Configuration is re-initialized after the config file is swapped so the new server entry
        // takes effect; the BLD root then moves to target/test-remote/local, where downloaded
        // copies land.
        Configuration.init(app);
        app.setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, new File(dir, "local").getAbsolutePath());
        try {
            File local = new File(dir, "local/ext/hello.xml");
            // Starting with no local copy makes the first call download it.
            local.delete();
            assertEquals("Hello Kim", new InteractionBean().execute("ext/hello", kim()).getText("MESSAGE"));
            long time = remoteBld.lastModified();
            // The downloaded copy carries the server file's modification time, which later calls
            // compare.
            assertEquals(time, local.lastModified());
            // unchanged on the server: the local copy is kept (a local edit stays) and the run is the server's
            Files.writeString(local.toPath(), Files.readString(local.toPath()).replace("\"Hello \"", "\"Local \""));
            // Restoring the server's timestamp after the edit makes the copy look unchanged, so it
            // is kept, while the result still says Hello because the run happens on the server.
            local.setLastModified(time);
            assertEquals("Hello Kim", new InteractionBean().execute("ext/hello", kim()).getText("MESSAGE"));
            assertTrue(Files.readString(local.toPath()).contains("\"Local \""));
            // changed on the server: downloaded again
            Files.writeString(remoteBld.toPath(), Files.readString(remoteBld.toPath()).replace("\"Hello \"", "\"Bye \""));
            // Two seconds later marks the server copy as changed; the next call downloads it
            // again, overwriting the local edit, and the local timestamp follows.
            remoteBld.setLastModified(time + 2000);
            assertEquals("Bye Kim", new InteractionBean().execute("ext/hello", kim()).getText("MESSAGE"));
            assertEquals(time + 2000, local.lastModified());
            assertTrue(Files.readString(local.toPath()).contains("\"Bye \""));
        } finally {
            // Puts back the shipped config and BLD root so later tests see the original setup.
            app.setAttribute(CoreApplication.FENLEVEX_CONFIG_FILE, shipped);
            Configuration.init(app);
            app.setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, shippedRoot);
        }
    }
}
