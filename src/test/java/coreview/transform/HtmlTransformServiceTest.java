/*
 * Tests HtmlTransformService's two ways of changing a small HTML page. In the first, a menu whose
 * parent carries an "xsl" parameter makes enable return true, and transform applies that
 * stylesheet, found through the servlet context. In the second, a list of HtmlDomProcessor edits
 * the parsed page, and a processor runs only when its isFiltering accepts the request URI. A
 * processor that returns false makes transform return null.
 */
package coreview.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coreview.WebMock;
import coreview.menu.entity.MenuItem;
import coreview.transform.impl.HtmlTransformService;

import fenlevex.data.XmlDataSet;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HtmlTransformServiceTest {

    /**
     * Raw bytes, because transform takes the page as bytes and the charset name separately.
     */
    private static final byte[] PAGE = "<html><body><p>hi</p></body></html>".getBytes(StandardCharsets.UTF_8);

    private static HttpServletRequest req() {
        return WebMock.of(HttpServletRequest.class, "GET", Collections.emptyMap(), null);
    }

    /** Filters URIs starting with prefix, appends "!" to p, returns keep. */
    private static HtmlDomProcessor processor(String prefix, boolean keep) {
        return new HtmlDomProcessor() {
            public boolean isFiltering(String requestUri, MenuItem menu) {
                return requestUri.startsWith(prefix);
            }
            public boolean process(HttpServletRequest req, HttpServletResponse resp, XmlDataSet doc) {
                // Appends one "!" to the node that getSearchNode gives for //p, so the number of
                // "!" shows how many processors ran.
                doc.getSearchNode("//p").appendChild(doc.getDocument().createTextNode("!"));
                return keep;
            }
        };
    }

    @Test
    void transformsThroughTheMenusXslt(@TempDir Path dir) throws Exception {
        // The stylesheet copies only the text of the p into an out element and omits the XML
        // declaration, so the result compares as a plain string.
        Files.writeString(dir.resolve("t.xsl"), "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                + "<xsl:output method=\"xml\" omit-xml-declaration=\"yes\"/>"
                + "<xsl:template match=\"/\"><out><xsl:value-of select=\"//p\"/></out></xsl:template></xsl:stylesheet>");
        // dir is handed to the mocked servlet context, and the menu's "/t.xsl" is found there.
        ServletContext ctx = WebMock.of(ServletContext.class, null, null, dir.toFile());
        HtmlTransformService svc = new HtmlTransformService();
        HttpServletRequest req = req();
        // With no menu on the request and no processors, enable returns false.
        assertFalse(svc.enable(req, null));
        // The xsl parameter sits on the parent menu; the child has no parameters of its own and
        // reads it through getParentParam.
        MenuItem menu = new MenuItem(new MenuItem(null, Collections.singletonMap("xsl", "/t.xsl")), null);
        // enable finds the menu under the request attribute "coreview.menu".
        req.setAttribute("coreview.menu", menu);
        assertTrue(svc.enable(req, null));
        assertEquals("<out>hi</out>", svc.transform(ctx, req, null, menu, menu.getParentParam("xsl"), PAGE, "UTF-8"));
    }

    @Test
    void runsTheDomProcessorsUntilOneStops() throws Exception {
        HtmlTransformService svc = new HtmlTransformService();
        svc.setHtmlDomProcessorList(Arrays.asList(processor("/other", true), processor("/page", true)));
        HttpServletRequest req = req();
        assertTrue(svc.enable(req, null));
        // A single "!" appears: the "/other" processor does not accept this request, and the
        // "/page" one returns true.
        assertTrue(svc.transform(null, req, null, null, null, PAGE, "UTF-8").contains("<p>hi!</p>"));

        svc.setHtmlDomProcessorList(Arrays.asList(processor("/page", false), processor("/page", true)));
        req = req();
        assertTrue(svc.enable(req, null));
        // The first processor returns false, so transform returns null instead of a page.
        assertNull(svc.transform(null, req, null, null, null, PAGE, "UTF-8"));
    }
}
