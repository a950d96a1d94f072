package corelogic.servlet.command.cmd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.TestApp;

import corelogic.servlet.GateControlServlet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** `bld` in the admin terminal, through GateControlServlet, on the shipped BLDs. */
class BldCmdTest {
    private static GateControlServlet servlet;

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
            return v instanceof Map ? ((Map<?, ?>) v).get(a[0]) : v;
        });
    }

    private static String terminal(String line) throws Exception {
        Map<String, Object> req = new HashMap<String, Object>();
        req.put("getPathInfo", "/terminal");
        req.put("getRequestURI", "/corelogic/terminal");
        req.put("getParameter", Map.of("c", line));
        req.put("getRemoteAddr", "127.0.0.1");
        req.put("getServerName", "localhost");
        req.put("getServerPort", 8080);
        req.put("isSecure", false);
        req.put("getScheme", "http");
        req.put("getSession", proxy(HttpSession.class, Map.of()));
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        servlet.service(proxy(HttpServletRequest.class, req), proxy(HttpServletResponse.class, Map.of("getWriter", writer)));
        writer.flush();
        return out.toString();
    }

    @Test
    void listAndQuery() throws Exception {
        String all = terminal("bld list");
        assertTrue(all.contains("<tr><td>java/hello</td><td><a href=") && all.contains("<tr><td>file/read-delimited</td>"), all);
        String found = terminal("bld query //bld:script");
        assertTrue(found.contains("<td>java/hello</td>"), found);
        assertFalse(found.contains("file/read-delimited"), found);
    }

    @Test
    void run() throws Exception {
        String json = terminal("bld run java/hello json");
        assertTrue(json.contains("{\"MESSAGE\":[\"Hello null\"]}"), json);
        String xml = terminal("bld run java/hello xml");
        assertTrue(xml.contains("&lt;result&gt;&lt;O&gt;&lt;MESSAGE&gt;Hello null&lt;/MESSAGE&gt;&lt;/O&gt;&lt;/result&gt;"), xml);
        assertTrue(terminal("bld run java/hello nosuch").contains("NullPointerException"));
    }

    @Test
    void genOpenApi() throws Exception {
        String schema = terminal("bld gen java/hello openapi");
        assertTrue(schema.contains("\"/java/hello\":{\"post\""), schema);
        assertTrue(schema.contains("\"NAME\":{\"type\":\"string\"}"), schema);
    }
}
