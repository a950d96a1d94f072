/*
 * Drives GateControlServlet through service() as a container would, with request, response and
 * session built as dynamic proxies from maps of method names to answers. Each request sends a path
 * below /corelogic and its parameters from a client address. Terminal commands go to /terminal
 * with the command line in parameter c, and the HTML rows written back are returned as a string.
 * The response proxy records one-argument calls such as sendError and setContentType in
 * responseMap, which is cleared for each request, while every session proxy shares one static
 * sessionMap, so session state lasts across requests and tests.
 */
package corelogic.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.log.Logger;
import fenlevex.service.AbstractService;
import fenlevex.service.Service;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.DateTime;
import fenlevex.util.TextZip;
import coreview.layout.element.compress.CompressContent;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** GateControlServlet as the container calls it, with request, response and session made here. */
class GateControlServletTest {

    /**
     * Created and initialised once for all tests, so any state a command leaves in it carries over
     * to later tests.
     */
    private static GateControlServlet servlet;

    /**
     * Backs getAttribute, setAttribute and removeAttribute of every session proxy; it is never
     * cleared, so attributes survive from one request and test to the next.
     */
    private static final Map<String, Object> sessionMap = new HashMap<String, Object>();

    /** The last argument of each one-argument call on the response, e.g. sendError. */
    private static final Map<String, Object> responseMap = new HashMap<String, Object>();

    @BeforeAll
    static void init() throws Exception {
        TestApp.start();
        servlet = new GateControlServlet();
        servlet.init(null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Object v = answers.get(m.getName());
            if (v instanceof Map) {
                return ((Map<?, ?>) v).get(a[0]);
            }
            // The args array a is null for calls without arguments, hence the null check; calls
            // with a Map answer have already returned above, so only the other calls are recorded.
            if (type == HttpServletResponse.class && a != null && a.length == 1) {
                responseMap.put(m.getName(), a[0]);
            } else if (m.getName().equals("setAttribute") && type == HttpSession.class) {
                sessionMap.put((String) a[0], a[1]);
            } else if (m.getName().equals("removeAttribute") && type == HttpSession.class) {
                sessionMap.remove(a[0]);
            }
            return v;
        });
    }

    /** The client address of the requests. */
    private static String remote = "127.0.0.9";

    /** Runs a request from remote to host with the path after /corelogic and the parameters (name, value, ...). */
    private static String request(String host, String path, String... params) throws Exception {
        // Parameters come as name, value pairs; an odd count makes params[i + 1] run past the end
        // of the array.
        Map<String, String> paramMap = new HashMap<String, String>();
        for (int i = 0; i < params.length; i += 2) {
            paramMap.put(params[i], params[i + 1]);
        }
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("getPathInfo", path);
        // A null path leads to the information page at /corelogic/.
        req.put("getRequestURI", "/corelogic" + (path == null ? "/" : path));
        req.put("getParameter", paramMap);
        req.put("getRemoteAddr", remote);
        req.put("getServerName", host);
        req.put("getServerPort", 8080);
        req.put("isSecure", false);
        req.put("getScheme", "http");
        // Each request gets a new session proxy, and all of them work over the shared sessionMap.
        req.put("getSession", proxy(HttpSession.class, Map.of("getAttribute", sessionMap)));
        // Cleared here so that assertions after a request see only that request's response calls.
        responseMap.clear();
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        servlet.service(proxy(HttpServletRequest.class, req), proxy(HttpServletResponse.class, Map.of("getWriter", writer)));
        writer.flush();
        return out.toString();
    }

    private static String terminal(String line) throws Exception {
        // The whole command line, for example "service stop name", goes into parameter c.
        return request("localhost", "/terminal", "c", line);
    }

    @Test
    void informationPage() throws Exception {
        // Without the properties or threaddump parameter the page contains neither section.
        String xml = request("localhost", null);
        assertTrue(xml.contains("<information>") && xml.contains("<java-version>" + System.getProperty("java.version")), xml);
        assertTrue(xml.contains("key=\"" + CoreApplication.FENLEVEX_CONFIG_HOME + "\""), xml);
        assertTrue(xml.contains("<services>") && xml.contains("<resource-adapters"), xml);
        assertFalse(xml.contains("<system-properties>") || xml.contains("<thread-dump>"), xml);

        new InteractionBean().execute("java/hello", new DataSet()); // counted under "bld" by its SessionTracer
        // Each parameter adds its section; the bld entry in the statistics comes from the call
        // just above.
        xml = request("localhost", null, "properties", "true", "threaddump", "true");
        assertTrue(xml.contains("<statistics><bld><currentTPS>"), xml);
        assertTrue(xml.contains("key=\"java.version\""), xml);
        assertTrue(xml.contains("<thread-dump>") && xml.contains("Thread[main]"), xml);

        // from another host name without the time-based value only the form comes back
        assertTrue(request("127.0.0.1", null).startsWith("<html><body><form"));
        // a client on another host gets neither the page nor the form, whatever host name it sends
        remote = "192.0.2.7";
        try {
            for (String host : new String[] {"localhost", "127.0.0.1"}) {
                assertEquals("", request(host, null));
                // The status passed to sendError is read back from responseMap.
                assertEquals(403, responseMap.get("sendError"));
            }
        } finally {
            remote = "127.0.0.9";
        }
        // the healthcheck answers any host; without a cut nothing fails
        assertFalse(request("127.0.0.1", null, "healthcheck", "true").contains("FAIL"));
    }

    @Test
    void unknownCommand() throws Exception {
        // An unknown command in the path fails the request with a ServletException, while the same
        // name given to the terminal only yields a row.
        ServletException e = assertThrows(ServletException.class, () -> request("localhost", "/nosuch/x"));
        assertEquals("nosuch command is not exist", e.getMessage());
        assertEquals("<tr><td>nosuch : command not found</td></tr>", terminal("nosuch list").trim());
    }

    @Test
    void service() throws Exception {
        // The first registered service is stopped and restarted, and the finally block restarts it
        // so that later tests find it running; the test expects state 0 when it is stopped and 2
        // when it is running.
        Service svc = CoreApplication.getInstance().getServiceManager().getServiceArray()[0];
        String name = svc.getName();
        assertTrue(terminal("service list").contains("<td>" + name + "</td><td>" + svc.getClass().getName()
                + "</td><td><input type='button' value='START' onclick='q(\"service start " + name + "\")'/>"));
        try {
            assertTrue(terminal("service stop " + name).startsWith("<tr><td>" + name + " "));
            assertEquals(0, svc.getState());
            // A second stop reports that the service is not running.
            assertTrue(terminal("service stop " + name).contains(name + " not running"));
        } finally {
            assertTrue(terminal("service start " + name).startsWith("<tr><td>" + name + " "));
        }
        assertEquals(2, svc.getState());
        assertEquals("<tr><td>nosuch not found</td></tr>", terminal("service start nosuch").trim());
        // without a mode ServiceCmd fails; the terminal answers the error
        assertTrue(terminal("service").contains("ArrayIndexOutOfBoundsException"));
    }

    @Test
    void bean() throws Exception {
        assertTrue(terminal("bean list").contains("<tr><td>corelogic.httpCommandManager</td><td>" + CommandManager.class.getName()));
        assertTrue(terminal("bean call corelogic.httpCommandManager getCommand terminal").contains("value=corelogic.servlet.command.TerminalCommand@"));
        assertTrue(terminal("bean call corelogic.httpCommandManager nosuch").contains("not found"));
        assertTrue(terminal("bean findClass fenlevex.CoreApplication").startsWith("<tr><td>/fenlevex/CoreApplication.class /"));
        assertTrue(terminal("bean nosuch").contains("command error"));
        // The cache service's name is changed through bean set and restored in finally, because
        // the bean is shared with the rest of the application.
        AbstractService cache = (AbstractService) CoreApplication.getInstance().getBean("fenlevex.jcsCacheService");
        String name = cache.getName();
        try {
            assertTrue(terminal("bean set fenlevex.jcsCacheService name renamed").contains("set (#fenlevex.jcsCacheService property:name) value=renamed OK"));
            assertEquals("renamed", cache.getName());
            assertTrue(terminal("bean get fenlevex.jcsCacheService name").contains("get (#fenlevex.jcsCacheService property:name) value=renamed<"));
        } finally {
            cache.setName(name);
        }
        assertTrue(terminal("bean get fenlevex.jcsCacheService nosuch").contains("fenlevex.jcsCacheService nosuch error"));
    }

    @Test
    void bld() throws Exception {
        String all = terminal("bld list");
        assertTrue(all.contains("<tr><td>java/hello</td><td><a href=") && all.contains("<tr><td>file/read-delimited</td>"), all);
        // The XPath query matches java/hello but not file/read-delimited, so the BLDs are filtered
        // rather than all listed.
        String found = terminal("bld query //bld:script");
        assertTrue(found.contains("<td>java/hello</td>"), found);
        assertFalse(found.contains("file/read-delimited"), found);
        String json = terminal("bld run java/hello json");
        assertTrue(json.contains("{\"MESSAGE\":[\"Hello null\"]}"), json);
        assertTrue(terminal("bld run java/hello-js json").contains("{\"MESSAGE\":[\"Hello null\"]}"));
        String xml = terminal("bld run java/hello xml");
        // The XML result appears escaped, as text inside the HTML row.
        assertTrue(xml.contains("&lt;result&gt;&lt;O&gt;&lt;MESSAGE&gt;Hello null&lt;/MESSAGE&gt;&lt;/O&gt;&lt;/result&gt;"), xml);
        assertEquals("<tr><th>MESSAGE</th></tr>\n<tr><td>Hello null</td></tr>", terminal("bld run java/hello html").trim());
        // The read-delimited run below, given no parameters, is expected to read this sample.csv
        // from the file folder of the work directory.
        File dir = new File(TestApp.WORK_HOME, "file");
        dir.mkdirs();
        Files.writeString(new File(dir, "sample.csv").toPath(), "ID,NAME,AMOUNT\n1,<b>&,100\n2,\"Lee\",\n");
        // Cells are HTML-escaped: <b>& becomes &lt;b&gt;&amp;, the quotes around Lee stay and
        // become &quot;, and the empty AMOUNT gives an empty cell.
        assertEquals("<tr><th>ID</th><th>NAME</th><th>AMOUNT</th></tr>\n<tr><td>1</td><td>&lt;b&gt;&amp;</td><td>100</td></tr>\n"
                + "<tr><td>2</td><td>&quot;Lee&quot;</td><td></td></tr>", terminal("bld run file/read-delimited html").trim());
        // An unknown output format shows up as a NullPointerException in the terminal's answer.
        assertTrue(terminal("bld run java/hello nosuch").contains("NullPointerException"));
        String schema = terminal("bld gen java/hello openapi");
        assertTrue(schema.contains("\"/java/hello\":{\"post\"") && schema.contains("\"NAME\":{\"type\":\"string\"}"), schema);
    }

    @Test
    void compServesTheBundleOfCompressContent(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("js"));
        Files.writeString(root.resolve("js/a.js"), "var total = 1;\n");
        Files.writeString(root.resolve("js/b.js"), "total = total + 2; // b\n");
        // The temporary directory serves as the web root under the context /ctx until web is
        // closed.
        try (AutoCloseable web = TestApp.webRoot(root, "/ctx")) {
            CompressContent js = new CompressContent("js");
            js.setTagInfo("<script src=\"/ctx/js/a.js\"></script>\n<script src=\"/ctx/js/b.js\"></script>");
            // The generated tag points to /ctx/corelogic/comp/<name>?c=<one character>&l=1&s=...;
            // the path after /ctx/corelogic and the value of c are captured so the bundle can be
            // requested directly.
            Matcher url = Pattern.compile("src=\"/ctx/corelogic(/comp/[^?]+)\\?c=(.)&l=1&s=").matcher(js.getHtmlTag());
            assertTrue(url.find(), js.getHtmlTag());
            String path = URLDecoder.decode(url.group(1), "utf-8");
            // Both files come back as one minified script: "var total = 1;" and "total = total +
            // 2; // b" become var total=1;total+=2; once line breaks are removed.
            assertEquals("var total=1;total+=2;", request("localhost", path, "c", url.group(2)).replace("\n", ""));
            assertEquals("text/javascript; charset=" + Configuration.getInstance().getTargetEncoding(), responseMap.get("setContentType"));
            // A bundle that was served sends no error.
            assertEquals(null, responseMap.get("sendError"));

            Files.writeString(root.resolve("js/c.txt"), "var c;\n");
            // Names built with TextZip.digest over a file list are refused with 404 when the list
            // holds a file that is not .js, a path with .., or a missing file; a made-up name is
            // refused as well.
            assertEquals("", request("localhost", "/comp/" + TextZip.digest("/js/a.js /js/c.txt") + ".jsp", "c", "j"));
            assertEquals(404, responseMap.get("sendError"));
            request("localhost", "/comp/" + TextZip.digest("/js/../js/a.js") + ".jsp", "c", "j");
            assertEquals(404, responseMap.get("sendError"));
            request("localhost", "/comp/madeup.jsp", "c", "j");
            assertEquals(404, responseMap.get("sendError"));
            request("localhost", "/comp/" + TextZip.digest("/js/none.js") + ".jsp", "c", "j");
            assertEquals(404, responseMap.get("sendError"));
        }
    }

    @Test
    void threaddump() throws Exception {
        String all = terminal("threaddump");
        // Without an option every thread is listed with its id and stack, including the frames of
        // this very call.
        assertTrue(all.contains("<tr><td>#" + Thread.currentThread().getId() + " Thread[main]"), all);
        assertTrue(all.contains("<tr><td>\tcorelogic.servlet.command.cmd.ThreaddumpCmd("), all);
        // with an option: threads unchanged over one second, each as one row; this thread moved on
        String blocked = terminal("threaddump x");
        // The Finalizer thread is expected to stay unchanged over the second, while main, which
        // runs this test, does not.
        assertTrue(blocked.contains("Thread[Finalizer]"), blocked);
        assertFalse(blocked.contains("Thread[main]"), blocked);
    }

    @Test
    void findInTodaysLog() throws Exception {
        // The nanoTime suffix makes the marker unique, so lines from earlier runs cannot match.
        String marker = "find-marker-" + System.nanoTime();
        Logger.info.println("before " + marker);
        Logger.info.println("<" + marker + "> & after");
        String rows = "";
        // A line may reach the log file later, so the search is retried up to 30 times 200 ms,
        // about 6 seconds, until the escaped line shows up.
        for (int i = 0; i < 30 && !rows.contains("&lt;" + marker); i++) {
            Thread.sleep(200);
            rows = terminal("find " + marker + " -date:" + DateTime.getShortDateString());
        }
        // The matching line is marked with the class strong, and its text is HTML-escaped.
        assertTrue(rows.contains("<tr class='strong'><td>") && rows.contains("&lt;" + marker + "&gt; &amp; after</td></tr>"), rows);
        // For a day without a log, the answer names the file it searched, 19990101.log.
        assertTrue(terminal("find " + marker + " -date:19990101").contains("19990101.log"));
    }

    @Test
    void logFollowsNewLinesWithFilters() throws Exception {
        // The test expects each call to return only the lines logged since the previous call, so
        // the first and the last calls here come back empty.
        assertEquals("", terminal("log -mode:I -ip:me"));
        try {
            ThreadSession.getInstance().setAttribute("ID:clientIp", "127.0.0.9");
            Logger.info.println("log-mine");
            Logger.debug.println("log-debug");
            ThreadSession.getInstance().setAttribute("ID:clientIp", "10.0.0.1");
            Logger.info.println("log-other");
        } finally {
            ThreadSession.getInstance().clear();
        }
        String rows = terminal("log -mode:I -ip:me");
        assertTrue(rows.contains("<td>log-mine</td></tr>"), rows);
        assertTrue(rows.contains("<td>&lt;I&gt;</td><td>corelogic.servlet.GateControlServletTest : "), rows);
        assertFalse(rows.contains("log-debug") || rows.contains("log-other"), rows);
        assertEquals("", terminal("log -mode:I -ip:me"));

        try {
            // The request stored in the thread session supplies the URI that -uri:/app is compared
            // against.
            ThreadSession.getInstance().setAttribute("ID:request", proxy(HttpServletRequest.class, Map.of("getRequestURI", "/app/page")));
            Logger.info.println("log-uri-in");
            ThreadSession.getInstance().setAttribute("ID:request", proxy(HttpServletRequest.class, Map.of("getRequestURI", "/other")));
            Logger.info.println("log-uri-out");
        } finally {
            ThreadSession.getInstance().clear();
        }
        rows = terminal("log -uri:/app");
        assertTrue(rows.contains("log-uri-in") && !rows.contains("log-uri-out"), rows);
    }
}
