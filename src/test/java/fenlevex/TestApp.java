package fenlevex;

import java.io.File;
import java.nio.file.Path;

/** Shared test start: one CoreApplication per JVM from the shipped config, work and logs under target/. */
public final class TestApp {

    /**
     * Both paths are relative to the working directory, so tests must run from the project root.
     */
    public static final String CONFIG_HOME = new File("src/main/webapp/WEB-INF/config").getAbsolutePath();

    public static final String WORK_HOME = new File("target/test-work").getAbsolutePath();

    private TestApp() {
    }

    /** Starts the program (again, if a test shut it down) and returns the running instance. */
    public static synchronized CoreApplication start() {
        // Set before getInstance so the started instance works and logs under target/test-work.
        System.setProperty(CoreApplication.FENLEVEX_WORK_HOME, WORK_HOME);
        CoreApplication app = CoreApplication.getInstance(CONFIG_HOME + "/config.xml");
        if (!app.isRunning()) {
            app.startup();
        }
        return app;
    }

    /** Starts the program with root as the web root under the context name ctx; closing the handle puts back both. */
    public static AutoCloseable webRoot(Path root, String ctx) {
        CoreApplication app = start();
        // The previous values, possibly null, are kept for the returned handle to restore.
        Object docRoot = app.getAttribute(CoreApplication.WEB_DOCUMENT_ROOT), context = app.getAttribute(CoreApplication.WEB_CONTEXT_NAME);
        app.setAttribute(CoreApplication.WEB_DOCUMENT_ROOT, root.toString());
        app.setAttribute(CoreApplication.WEB_CONTEXT_NAME, ctx);
        return () -> {
            app.setAttribute(CoreApplication.WEB_DOCUMENT_ROOT, docRoot);
            app.setAttribute(CoreApplication.WEB_CONTEXT_NAME, context);
        };
    }
}
