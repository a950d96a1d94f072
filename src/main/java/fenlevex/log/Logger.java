package fenlevex.log;

import fenlevex.data.DataSet;
import fenlevex.service.event.FrameworkEventManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The log streams. Each line reads "yy/MM/dd HH:mm:ss.SSS threadId serverId &lt;X&gt; message"; it goes
 * to the console and/or the daily file of the stream's log id (LoggerFactory.startup), and is raised
 * as a "cf.log" event while a listener wants it.
 */
public class Logger {

    public static final Logger sys = new Logger("sys", "<S>", true);

    public static final Logger info = new Logger("info", "<I>", true);

    public static final Logger debug = new Logger("debug", "<D>", true);

    public static final Logger warn = new Logger("warn", "<W>", true);

    public static final Logger err = new Logger("err", "<E>", true);

    /** trace stream: data set dumps, transactions, headers; off unless configured */
    public static final Logger dummy = new Logger("dummy", "<T>", false);

    /** raw payloads and dumps; off unless configured */
    public static final Logger packet = new Logger("packet", "<P>", false);

    /**
     * LoggerFactory.startup and close set up only the streams listed here; a new stream must be
     * added here or it is never configured.
     */
    static final Logger[] ALL = { sys, info, debug, warn, err, dummy, packet };

    final String name;

    private final String tag;

    final boolean consoleByDefault;

    /**
     * Volatile because startup and close swap writer and console on another thread while other
     * threads log.
     */
    private volatile LoggerWriter writer;

    private volatile boolean console;

    private Logger(String name, String tag, boolean console) {
        this.name = name;
        this.tag = tag;
        this.consoleByDefault = console;
        this.console = console;
    }

    void setup(LoggerWriter writer, boolean console) {
        this.writer = writer;
        this.console = console;
    }

    /** true only when this stream writes somewhere */
    public boolean isPrintMode() {
        // When false, println returns before raising the event, so "cf.log" listeners get nothing
        // from a silent stream.
        return console || writer != null;
    }

    private String write(String msg) {
        String line = LoggerFactory.formatLine(tag, msg);
        if (console) {
            LoggerFactory.console.println(line);
        }
        // Read once into a local, so a close between the null check and the write cannot cause a
        // NullPointerException.
        LoggerWriter w = writer;
        if (w != null) {
            w.println(line);
        }
        return line;
    }

    // Each public method raises its event itself, so the caller stays two frames above raiseEventLog.

    public void println(String msg) {
        if (!isPrintMode()) {
            return;
        }
        String line = write(msg);
        FrameworkEventManager mgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if (mgr != null) {
            LoggerFactory.raiseEventLog(mgr, tag, line);
        }
    }

    public void println(Object obj) {
        if (!isPrintMode()) {
            return;
        }
        String line = write(String.valueOf(obj));
        FrameworkEventManager mgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if (mgr != null) {
            LoggerFactory.raiseEventLog(mgr, tag, line);
        }
    }

    public void println(String msg, Throwable t) {
        if (!isPrintMode()) {
            return;
        }
        // A null t leaves only the message and a line separator; trim drops the stack trace's
        // trailing newline.
        StringWriter sw = new StringWriter();
        if (t != null) {
            t.printStackTrace(new PrintWriter(sw));
        }
        String line = write(msg + System.lineSeparator() + sw.toString().trim());
        FrameworkEventManager mgr = LoggerFactory.getFrameworkEventManagerForLogging();
        if (mgr != null) {
            LoggerFactory.raiseEventLog(mgr, tag, line);
        }
    }

    /** Console text without line prefix or newline (the console prompt). */
    public void print(String s) {
        // Console only: never written to the file or raised as an event, and console alone decides
        // it, not isPrintMode.
        if (console) {
            LoggerFactory.console.print(s);
            LoggerFactory.console.flush();
        }
    }

    /** A data set rendered as JSON only when the line is written. n: 4 input, 5 output. */
    public static class JsonView {

        private final DataSet ds;

        private final int n;

        private final String trcode;

        public JsonView(DataSet ds, int n, String trcode) {
            this.ds = ds;
            this.n = n;
            this.trcode = trcode;
        }

        @Override
        public String toString() {
            String json;
            try {
                // toJSON runs only if the line is formatted; a rendering failure is logged as its
                // exception text instead of failing the log call.
                json = ds == null ? "null" : ds.toJSON();
            } catch (Exception e) {
                json = e.toString();
            }
            // Any n other than 4 is labelled output.
            return "[" + trcode + "] " + (n == 4 ? "input " : "output ") + json;
        }
    }
}
