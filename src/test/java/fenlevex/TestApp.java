package fenlevex;

import java.io.File;

/** Shared test start: one CoreApplication per JVM from the shipped config, work and logs under target/. */
public final class TestApp {

    public static final String CONFIG_HOME = new File("src/main/webapp/WEB-INF/config").getAbsolutePath();

    public static final String WORK_HOME = new File("target/test-work").getAbsolutePath();

    private TestApp() {
    }

    /** Starts the program (again, if a test shut it down) and returns the running instance. */
    public static synchronized CoreApplication start() {
        System.setProperty(CoreApplication.FENLEVEX_WORK_HOME, WORK_HOME);
        CoreApplication app = CoreApplication.getInstance(CONFIG_HOME + "/config.xml");
        if (!app.isRunning()) {
            app.startup();
        }
        return app;
    }
}
