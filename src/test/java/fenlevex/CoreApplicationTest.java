/*
 * Tests the start, stop and configuration handling of the shared CoreApplication. The application
 * is one instance per JVM, so each test first shuts down the running instance and records whether
 * it was running. Afterwards it restarts the instance through TestApp, so later tests find it
 * running. The cases are a start from the shipped configuration and its log lines, a start that
 * fails on a missing config file, and a start from a generated config. In that config, properties
 * become application attributes, one of them resolved by HostLiveChecker, and a changed file is
 * read again.
 */
package fenlevex;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.util.config.HostLiveChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CoreApplicationTest {

    /**
     * Set before each test, so the after-hook knows whether to bring the shared instance back.
     */
    private boolean wasRunning;

    @BeforeEach
    void stopShared() {
        try {
            // An IllegalArgumentException from getInstance is treated as there being no instance
            // to stop.
            CoreApplication app = CoreApplication.getInstance();
            wasRunning = app.isRunning();
            app.shutdown();
        } catch (IllegalArgumentException e) {
            wasRunning = false;
        }
    }

    @AfterEach
    void restoreShared() {
        if (wasRunning) {
            TestApp.start();
        }
    }

    @Test
    void startsFromShippedConfigLogsAndShutsDown() throws Exception {
        CoreApplication app = TestApp.start();
        assertTrue(app.isRunning());
        assertNotNull(app.getServiceManager());
        // The configuration keeps its directory in canonical form, so the absolute CONFIG_HOME is
        // made canonical before comparing.
        assertEquals(new File(TestApp.CONFIG_HOME).getCanonicalPath(), Configuration.getInstance().getConfigDirPath());
        assertEquals("fenlevex.beans.DefaultBeanFactory", app.getBeanFactory().getClass().getName());

        app.shutdown();
        assertFalse(app.isRunning());
        // After shutdown the static configuration is null.
        assertNull(Configuration.getInstance());
        // The info log is one file per day, named yyyyMMdd.log under WORK_HOME/log/info, so the
        // test reads today's file.
        File log = new File(TestApp.WORK_HOME + "/log/info", new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
        String text = Files.readString(log.toPath());
        // (?s) lets .* cross line breaks, so the startup line can be found anywhere in the file.
        assertTrue(text.matches("(?s).*\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\d+ fenlevex1 <S> fenleVex\\[Framework\\] startup.*"), text);
        assertTrue(text.contains("<S> fenleVex[Framework] stopping."));
    }

    @Test
    void missingConfigStopsTheStart(@TempDir Path dir) {
        // The config path names a file that was never written. startup throws a RuntimeException
        // caused by a FileNotFoundException, and shutdown is still called after the failed start.
        CoreApplication app = CoreApplication.getInstance(dir.resolve("config.xml").toString());
        RuntimeException e = assertThrows(RuntimeException.class, app::startup);
        assertInstanceOf(FileNotFoundException.class, e.getCause());
        app.shutdown();
    }

    @Test
    void copiesPropertiesIntoAttributes(@TempDir Path dir) throws Exception {
        // Port 0 picks a free port. The socket stays open for the whole test, so HostLiveChecker
        // finds that address answering and resolves to it rather than to the port 1 entry.
        try (ServerSocket live = new ServerSocket(0)) {
            Files.writeString(dir.resolve("beans.xml"), "<beans/>");
            Path config = dir.resolve("config.xml");
            // A property takes its value from the value attribute or from its element text. A
            // class attribute makes an instance of that type the attribute. The property inside
            // resource/corelogic is config data only and does not become an application attribute.
            Files.writeString(config, "<config><properties>"
                    + "<property name=\"core.threadPoolNum\" value=\"3\"/>"
                    + "<property name=\"domain.name\">example.local</property>"
                    + "<property name=\"db.host\" class=\"fenlevex.util.config.HostLiveChecker\""
                    + " value=\"http://127.0.0.1:1,http://127.0.0.1:" + live.getLocalPort() + "\"/>"
                    + "</properties>"
                    + "<log dir=\"" + dir + "/log\"/><beans><configLocation>./beans.xml</configLocation></beans>"
                    + "<resource><corelogic useBldList=\"true\"><webservice><defaultPostXpath>]</defaultPostXpath></webservice>"
                    + "<property name=\"not.copied\" value=\"x\"/></corelogic></resource>"
                    + "</config>");
            // The earlier work home is saved here and put back in finally, but only when it was
            // set.
            String workHome = System.getProperty(CoreApplication.FENLEVEX_WORK_HOME);
            System.setProperty(CoreApplication.FENLEVEX_WORK_HOME, dir.toString());
            CoreApplication app = CoreApplication.getInstance(dir.resolve("config.xml").toString());
            try {
                app.startup();
                CoreApplication.main(new String[0]); // no service manager: an empty status table
                assertEquals("3", app.getAttributeText("core.threadPoolNum"));
                assertEquals("example.local", app.getAttributeText("domain.name"));
                assertInstanceOf(HostLiveChecker.class, app.getAttribute("db.host"));
                // The checker's attribute text is the URL with the open socket's port.
                assertEquals("http://127.0.0.1:" + live.getLocalPort(), app.getAttributeText("db.host"));

                assertEquals("true", Configuration.lookup("/resource/corelogic").getString("useBldList"));
                assertEquals("]", Configuration.lookup("/resource/corelogic/webservice").getString("defaultPostXpath", "x"));
                // Looking up a path that does not exist gives a Config object rather than null;
                // its getters give null, the supplied default or "".
                Config missing = Configuration.lookup("/connectionPool/none");
                assertNull(missing.getString("url"));
                assertEquals(5, missing.getInt("initialCapacity", 5));
                assertEquals("", missing.getText());
                // getSystemValue replaces ${name} with the system property of that name.
                assertEquals(dir + "/log/x", Configuration.getSystemValue("${" + CoreApplication.FENLEVEX_WORK_HOME + "}/log/x"));
                assertNull(app.getAttribute("not.copied"));

                // a changed file is read again by the configuration's selector job
                Files.writeString(config, Files.readString(config).replace("value=\"3\"", "value=\"4\""));
                // Moving the timestamp forward makes the rewrite count as a change, so
                // runSelectJob re-reads the file and updates the attribute to "4".
                config.toFile().setLastModified(System.currentTimeMillis() + 2000);
                Configuration.getInstance().runSelectJob();
                assertEquals("4", app.getAttributeText("core.threadPoolNum"));
            } finally {
                app.shutdown();
                if (workHome != null) {
                    System.setProperty(CoreApplication.FENLEVEX_WORK_HOME, workHome);
                }
            }
        }
    }
}
