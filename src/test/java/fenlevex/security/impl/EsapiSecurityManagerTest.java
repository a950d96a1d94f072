/*
 * Tests EsapiSecurityManager, which wraps servlet requests and responses so unsafe values are
 * checked or removed. Requests come from a proxy that reads parameter, header and cookie maps,
 * with one script value in each. The tests cover rejection of script values, skip patterns for
 * parameter names and URLs, pass mode, filtered response headers and status, encrypt and decrypt,
 * and Sanitizer's encoders. Sanitizer uses the configured manager when the application is running,
 * and a fallback manager otherwise.
 */
package fenlevex.security.impl;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.security.Sanitizer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class EsapiSecurityManagerTest {

    static final String SCRIPT = "<script>alert(1)</script>";

    /** A request with parameters, one header per name, cookies and the URI /app/page. */
    static HttpServletRequest request(Map<String, String[]> params, Map<String, String> headers, Cookie... cookies) {
        Map<String, Object> attrs = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(EsapiSecurityManagerTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
                    switch (m.getName()) {
                    case "getParameter": return params.containsKey(a[0]) ? params.get(a[0])[0] : null;
                    case "getParameterValues": return params.get(a[0]);
                    case "getParameterMap": return params;
                    case "getParameterNames": return Collections.enumeration(params.keySet());
                    case "getHeader": return headers.get(a[0]);
                    // Each header name has one value here, so getHeaders returns a one-element
                    // enumeration.
                    case "getHeaders": return Collections.enumeration(Collections.singletonList(headers.get(a[0])));
                    case "getHeaderNames": return Collections.enumeration(headers.keySet());
                    case "getCookies": return cookies;
                    case "getRequestURI": return "/app/page";
                    case "setAttribute": return attrs.put((String) a[0], a[1]);
                    case "getAttribute": return attrs.get(a[0]);
                    // Every other request method returns null.
                    default: return null;
                    }
                });
    }

    static HttpServletRequest sample() {
        Map<String, String[]> params = new LinkedHashMap<String, String[]>();
        params.put("name", new String[] { "kim 1" });
        params.put("q", new String[] { SCRIPT });
        params.put("html_q", new String[] { SCRIPT });
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Accept", "text/html");
        headers.put("X-Bad", SCRIPT);
        // Each source has one clean value and one script value, so each test can see what is kept
        // and what is blocked.
        return request(params, headers, new Cookie("sid", "abc123"), new Cookie("bad", SCRIPT));
    }

    /**
     * The application is started before the manager is built, and each test gets a new manager, so
     * setter changes do not carry over between tests.
     */
    static EsapiSecurityManager manager() {
        TestApp.start();
        return new EsapiSecurityManager();
    }

    @Test
    void requestValuesAreValidated() {
        EsapiSecurityManager mgr = manager();
        mgr.setPresetRequestURI(true);
        HttpServletRequest orig = sample();
        HttpServletRequest req = mgr.getSecurityRequest(orig, null);
        assertNotSame(orig, req);
        // The original request is marked with secure.request, while the checks happen in the
        // returned wrapper.
        assertEquals("true", orig.getAttribute("secure.request"));
        assertEquals("kim 1", req.getParameter("name"));
        // Reading a parameter that fails validation throws, whether one value or all values are
        // asked for.
        assertThrows(RuntimeException.class, () -> req.getParameter("q"));
        assertThrows(RuntimeException.class, () -> req.getParameterValues("q"));
        // The parameter map leaves failing values out instead of throwing; html_q is missing too,
        // since no skip pattern is set in this test.
        assertEquals("[name]", req.getParameterMap().keySet().toString());
        assertEquals("text/html", req.getHeader("Accept"));
        // A failing header reads as an empty string, and a failing cookie is left out of the
        // array.
        assertEquals("", req.getHeader("X-Bad"));
        Cookie[] cookies = req.getCookies();
        assertEquals(1, cookies.length);
        assertEquals("abc123", cookies[0].getValue());
        assertEquals("/app/page", req.getRequestURI());
    }

    @Test
    void passModeAndSkipPatternsLetValuesThrough() {
        EsapiSecurityManager mgr = manager();
        // Parameter names matching this pattern are not checked, so html_q keeps its script value
        // in all three read methods.
        mgr.setSkipParameterNameRegExp("^html_");
        HttpServletRequest req = mgr.getSecurityRequest(sample(), null);
        assertEquals(SCRIPT, req.getParameter("html_q"));
        assertArrayEquals(new String[] { SCRIPT }, req.getParameterValues("html_q"));
        assertArrayEquals(new String[] { SCRIPT }, (String[]) req.getParameterMap().get("html_q"));

        // In pass mode, values that would fail are returned unchanged: all three parameters, the
        // bad header and both cookies.
        mgr.setPassMode(true);
        req = mgr.getSecurityRequest(sample(), null);
        assertEquals(SCRIPT, req.getParameter("q"));
        assertEquals(3, req.getParameterMap().size());
        assertEquals(SCRIPT, req.getHeader("X-Bad"));
        assertEquals(2, req.getCookies().length);

        CoreApplication app = CoreApplication.getInstance();
        Object context = app.getAttribute(CoreApplication.WEB_CONTEXT_NAME);
        // The context name is set to /app so that the pattern ^/page can match the request URI
        // /app/page.
        app.setAttribute(CoreApplication.WEB_CONTEXT_NAME, "/app");
        try {
            mgr.setSkipUrlRegExp("^/page");
            HttpServletRequest orig = sample();
            // For a skipped URL the original request itself comes back, with no wrapper.
            assertSame(orig, mgr.getSecurityRequest(orig, null));
        } finally {
            // The context name is put back even if an assertion fails, since the application is
            // shared with other tests.
            app.setAttribute(CoreApplication.WEB_CONTEXT_NAME, context);
        }
    }

    @Test
    void responseGetsConfiguredHeaders() throws Exception {
        Map<String, String> sent = new LinkedHashMap<String, String>();
        // An array holds the status so the proxy's lambda can change it.
        int[] status = new int[1];
        HttpServletResponse raw = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
                    if (m.getName().equals("setHeader")) {
                        sent.put((String) a[0], (String) a[1]);
                    } else if (m.getName().equals("setStatus")) {
                        status[0] = (Integer) a[0];
                    }
                    return null;
                });
        EsapiSecurityManager mgr = manager();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("X-Frame-Options", "SAMEORIGIN");
        headers.put("X-Bad", SCRIPT);
        mgr.setResponseHeader(headers);
        HttpServletResponse resp = mgr.getSecurityResponse(null, raw);
        // Only the safe configured header is sent; the script value is held back.
        assertEquals("{X-Frame-Options=SAMEORIGIN}", sent.toString());
        resp.setStatus(404);
        // A status set through the wrapper reaches the response as 200, not 404.
        assertEquals(200, status[0]);

        // With status changes allowed and pass mode on, the script header is sent and 404 reaches
        // the response.
        mgr.setDisableChangeStatus(true);
        mgr.setPassMode(true);
        resp = mgr.getSecurityResponse(null, raw);
        assertEquals(SCRIPT, sent.get("X-Bad"));
        resp.setStatus(404);
        assertEquals(404, status[0]);
    }

    @Test
    void encryptDecryptRoundTrip() {
        EsapiSecurityManager mgr = manager();
        // The round trip uses spaces, digits and non-ASCII text, and the encrypted text must
        // differ from the input.
        String secret = mgr.encrypt("pass 1234 한글");
        assertNotEquals("pass 1234 한글", secret);
        assertEquals("pass 1234 한글", mgr.decrypt(secret));
    }

    @Test
    void sanitizerEncodesThroughConfiguredOrDummyManager() throws Exception {
        // Sanitizer keeps its encoder in a private static field. Setting it to null makes the next
        // encode look the manager up again.
        Field encoder = Sanitizer.class.getDeclaredField("encoder");
        encoder.setAccessible(true);
        TestApp.start();
        try {
            encoder.set(null, null);
            assertTrue(CoreApplication.getInstance().getBean("fenlevex.webSecurityManager") instanceof EsapiSecurityManager);
            // With the application running, Sanitizer encodes through the configured
            // EsapiSecurityManager.
            assertEquals("&lt;b&gt;", Sanitizer.html("<b>"));
            assertEquals("a&#x20;b", Sanitizer.attr("a b"));
            assertEquals("a\\3b ", Sanitizer.css("a;"));
            assertEquals("a\\x27", Sanitizer.javascript("a'"));
            assertEquals("a+b%26", Sanitizer.url("a b&"));

            // no manager: CoreApplication is not running, so the bean lookup fails
            CoreApplication.getInstance().shutdown();
            encoder.set(null, null);
            // Without the application, html, css and url encode as before; attr leaves the space,
            // and javascript escapes the quote differently.
            assertEquals("&lt;b&gt;", Sanitizer.html("<b>"));
            assertEquals("a b", Sanitizer.attr("a b"));
            assertEquals("a\\3b ", Sanitizer.css("a;"));
            assertEquals("a\\'", Sanitizer.javascript("a'"));
            assertEquals("a+b%26", Sanitizer.url("a b&"));
            // The fallback encoder is kept in the static field after the first use.
            assertTrue(encoder.get(null) instanceof DummySecurityManager);
        } finally {
            encoder.set(null, null);
            // The field is reset and the application restarted, so later tests find a running
            // application and a fresh lookup.
            TestApp.start();
        }
    }
}
