/*
 * Checks how CompressContent turns link and script tags into a single tag that points at a
 * bundled, compressed resource. It writes a CSS file and a JS file under a temporary web root and
 * maps that root to the context "/ctx" through TestApp.webRoot. It then feeds tag text and checks
 * the rewritten tag, the bundle id and the compressed text. Tags for files outside the root, or
 * for files that do not exist, pass through unchanged. The last part turns on lazy loading in the
 * shared configuration's compress element and turns it off again in a finally block.
 */
package coreview.layout.element.compress;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.*;
import fenlevex.util.TextZip;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class CompressContentTest {

    @Test
    void bundlesFilesUnderTheDocumentRoot(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("css"));
        // The CSS has a comment, line breaks and both quoted and unquoted url() values, so the
        // expected text shows comments and whitespace removed while the url paths stay as written.
        Files.writeString(root.resolve("css/a.css"), "/* a */\n.a {\n  color: red;\n  background: url(img/x.png);\n}\n.b { background: url('/i/y.png') }\n");
        Files.createDirectories(root.resolve("js"));
        Files.writeString(root.resolve("js/a.js"), "var a = 1;\n");
        try (AutoCloseable web = TestApp.webRoot(root, "/ctx")) {
            CompressContent css = new CompressContent("css");
            // Only the first tag lies under the context. Its id drops the "/ctx" prefix and the
            // query, and its "s" query value comes back digested in the new tag's "s" parameter.
            css.setTagInfo("<link rel=\"stylesheet\" href=\"/ctx/css/a.css?s=abc\"/>\n<link href=\"http://localhost/b.css\"/>");
            assertEquals("/css/a.css", css.getId());
            assertEquals("<link rel=\"stylesheet\" type=\"text/css\" href=\"/ctx/corelogic/comp/" + URLEncoder.encode(TextZip.digest("/css/a.css"), "utf-8")
                    + ".jsp?c=c&l=1&s=" + URLEncoder.encode(TextZip.digest("abc"), "utf-8") + "\"/>\n<link href=\"http://localhost/b.css\"/>\n", css.getHtmlTag());
            assertEquals(".a{color:red;background:url(img/x.png)}.b{background:url('/i/y.png')}", css.getCompressText());

            CompressContent js = new CompressContent(CompressContent.JS_TYPE);
            js.setTagInfo("<script src='/ctx/js/a.js'></script>\n<script src=\"/ctx/js/none.js\"></script>");
            // A regex is used because the digested path is not recomputed here; "c=j" marks a
            // script bundle, where "c=c" marked the stylesheet one.
            assertTrue(js.getHtmlTag().matches("<script type=\"text/javascript\" src=\"/ctx/corelogic/comp/.+\\.jsp\\?c=j&l=1&s=.+\"></script>\n<script src=\"/ctx/js/none.js\"></script>\n"));
            assertEquals("var a=1;", js.getCompressText().trim());

            CompressContent none = new CompressContent("js");
            none.setTagInfo("<script src=\"http://localhost/c.js\"></script>");
            assertEquals("<script src=\"http://localhost/c.js\"></script>\n", none.getHtmlTag());

            // Reflection reaches the configuration's private root element, so the test can change
            // isLazyLoading in memory without touching config files.
            Field conf = Configuration.class.getDeclaredField("root");
            conf.setAccessible(true);
            Element compress = (Element) ((Element) conf.get(Configuration.getInstance())).getElementsByTagName("compress").item(0);
            compress.setAttribute("isLazyLoading", "true");
            try {
                CompressContent lazy = new CompressContent("js");
                lazy.setTagInfo("<script src='/ctx/js/a.js'></script>\n<script src=\"/ctx/js/none.js\"></script>");
                assertTrue(lazy.getHtmlTag().matches("<script type=\"text/javascript\">\\(function.+</script>\n<script src=\"/ctx/js/none.js\"></script>\n"));
            } finally {
                // Reset because the configuration instance is shared by every test in the JVM.
                compress.setAttribute("isLazyLoading", "false");
            }
        }
    }
}
