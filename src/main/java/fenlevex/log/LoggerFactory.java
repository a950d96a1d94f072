package fenlevex.log;

import javax.servlet.http.HttpServletRequest;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.pool.Selector;
import fenlevex.service.event.EventObject;
import fenlevex.service.event.FrameworkEventManager;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.DateTime;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sets up the Logger streams from config.xml's /log element: dir (the log folder), serverId, and per
 * stream (sys, info, debug, warn, err, dummy, packet) the log id of its daily file
 * &lt;dir&gt;/&lt;logId&gt;/yyyyMMdd.log ("" = no file). Defaults: the five main streams to "info",
 * dummy and packet off. A stream with a file also writes to the console.
 */
public class LoggerFactory {

    static volatile PrintStream console = System.out;

    private static volatile String logDir;

    private static volatile String serverId = "fenlevex";

    private static final Map<String, LoggerWriter> writers = new ConcurrentHashMap<String, LoggerWriter>();

    private static volatile Selector flusher;

    private LoggerFactory() {
    }

    public static synchronized void startup(Configuration conf) {
        // Closed first, so a second startup closes the old files and drops the old writers.
        close();
        Config c = Configuration.lookup("/log");
        logDir = Configuration.getSystemValue(c.getString("dir", conf.getWorkDirPath() + "/log"));
        serverId = c.getString("serverId", "fenlevex");
        console = System.out;
        for (Logger logger : Logger.ALL) {
            // The five main streams default to "info" and dummy and packet to "", which means no
            // file.
            String logId = c.getString(logger.name, logger.consoleByDefault ? "info" : "");
            LoggerWriter writer = null;
            if (logId.length() > 0) {
                // Streams with the same log id share one writer, so by default the five main
                // streams write to one file.
                writer = writers.computeIfAbsent(logId, id -> new LoggerWriter(new File(logDir, id)));
            }
            // Console stays on for a stream that has a file; a main stream with "" still prints to
            // the console.
            logger.setup(writer, writer != null || logger.consoleByDefault);
        }
    }

    /** Flushes the log files every second on the core selector pool until close(). */
    public static synchronized void startAutoFlushService() {
        final Selector self = new Selector() {
            @Override
            public long runSelectJob() {
                for (LoggerWriter w : writers.values()) {
                    w.flush();
                }
                // A later startAutoFlushService or a close replaces flusher, so an old job returns
                // -1 after one more flush and only one job keeps rescheduling.
                return flusher == this ? 1000L : -1L;
            }
        };
        flusher = self;
        // The first flush runs after 1000 ms, not at once.
        CoreApplication.getInstance().getSelectorPool().addSelector(self, 1000L);
    }

    /** Closes the log files; the streams go back to the console. */
    public static synchronized void close() {
        flusher = null;
        for (LoggerWriter w : writers.values()) {
            w.close();
        }
        // Cleared after closing, so a later getLoggerWriter finds no closed writer.
        writers.clear();
        for (Logger logger : Logger.ALL) {
            logger.setup(null, logger.consoleByDefault);
        }
    }

    /** The folder of the daily files of logId. */
    public static String getLogFilePath(String logId) {
        return logDir + "/" + logId;
    }

    public static LoggerWriter getLoggerWriter(String logId) {
        return writers.get(logId);
    }

    public static String getThreadId() {
        return String.valueOf(Thread.currentThread().getId());
    }

    public static String getServerId() {
        return serverId;
    }

    static String formatLine(String tag, String msg) {
        return DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS") + " " + getThreadId() + " " + serverId + " "
                + tag + " " + msg;
    }

    /** The startup log collector while starting, else the event manager while a "cf.log" listener exists. */
    public static FrameworkEventManager getFrameworkEventManagerForLogging() {
        try {
            CoreApplication app = CoreApplication.getInstance();
            FrameworkEventManager mgr = app.getStartupLogCollectEventManager();
            // The startup collector gets every line, with or without a "cf.log" listener.
            if (mgr != null) {
                return mgr;
            }
            mgr = app.getFrameworkEventManager();
            if (mgr != null && mgr.existEventListener("cf.log")) {
                return mgr;
            }
        } catch (Exception e) {
            // no application yet
        }
        return null;
    }

    /** Raises the line to the "cf.log" scope; "throwable" is made here, so its frame 2 is the logging code. */
    public static void raiseEventLog(FrameworkEventManager mgr, String logId, String line) {
        EventObject event = new EventObject();
        // Logger passes its tag here, e.g. "<I>", not a log id.
        event.put("id", logId);
        event.put("cf.df", line);
        // Frame 0 is this method, 1 is the Logger method, 2 its caller; adding another call level
        // in between moves the caller off frame 2.
        event.put("throwable", new Throwable());
        ThreadSession ts = ThreadSession.getInstance();
        Object ip = ts.getAttribute(ThreadSession.ID_CLIENT_IP);
        // ip and uri are null on threads with no request in their session.
        event.put("ip", ip == null ? null : ip.toString());
        Object request = ts.getAttribute(ThreadSession.ID_REQUEST);
        event.put("uri", request instanceof HttpServletRequest ? ((HttpServletRequest) request).getRequestURI() : null);
        mgr.raiseEvent("cf.log", event);
    }
}
