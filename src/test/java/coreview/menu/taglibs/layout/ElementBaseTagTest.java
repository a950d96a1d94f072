/*
 * Drives ElementBaseTag's printing and storing of WebElements without a servlet container. A
 * map-backed ElementManagerService hands out the elements. A JDK proxy stands in for the request,
 * and cglib subclasses stand in for the abstract PageContext and JspWriter; all of them route
 * attribute calls through call. Printing puts a element's parents first, adds a digest query to
 * local script tags and fills {name} placeholders from request attributes. Storing with the page
 * attribute ElementCompress set keeps the html text and moves the scripts into a compress bundle.
 */
package coreview.menu.taglibs.layout;

import static org.junit.jupiter.api.Assertions.*;

import coreview.layout.element.*;
import coreview.layout.element.compress.CompressContent;
import fenlevex.*;

import java.lang.reflect.Proxy;
import java.nio.file.*;
import java.util.*;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.cglib.proxy.*;

class ElementBaseTagTest {

    /**
     * Shared answer for the fakes: attribute reads and writes go to the given map, getHeader
     * always gives a mobile user agent, which the "menu.mobile" lookup relies on, and any other
     * call gives null.
     */
    static Object call(Map<String, Object> attrs, String method, Object[] a) {
        switch (method) {
            case "getAttribute": return attrs.get(a[0]);
            case "setAttribute": return attrs.put((String) a[0], a[1]);
            case "getHeader": return "Mozilla/5.0 (iPhone) Mobile";
            default: return null;
        }
    }

    /** A subclass of an abstract class, made at run time in this package. */
    static <T> T fake(Class<T> type, MethodInterceptor cb, Object... args) {
        Enhancer en = new Enhancer();
        en.setSuperclass(type);
        en.setContextClass(ElementBaseTagTest.class);
        // The generated class is named after this class plus "$" and the type's simple name,
        // ignoring the prefix and key that cglib passes in.
        en.setNamingPolicy((prefix, src, key, names) -> ElementBaseTagTest.class.getName() + "$" + type.getSimpleName());
        en.setCallback(cb);
        // With arguments, the (int, boolean) constructor is used, which matches JspWriter's
        // buffer-size and auto-flush constructor; PageContext is built through its no-argument
        // constructor.
        return type.cast(args.length == 0 ? en.create() : en.create(new Class<?>[] { int.class, boolean.class }, args));
    }

    @Test
    void writesElementsOfAPage(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("js"));
        Files.writeString(root.resolve("js/a.js"), "var a = 1;\n");
        try (AutoCloseable web = TestApp.webRoot(root, "/ctx")) {
            Map<String, WebElement> els = new HashMap<>();
            els.put("base", new WebElement("base", null, "<b>base</b>\n"));
            els.put("page", new WebElement("page", new String[] { "base" }, "<script src=\"/ctx/js/a.js\"></script>\n<p>{user}</p>\n"));
            els.put("menu.mobile", new WebElement("menu.mobile", null, "<ul/>"));
            // Unknown names give an element with an empty name instead of null, which the "#menu"
            // check reads back as "".
            ElementManagerService svc = name -> els.getOrDefault(name, new WebElement("", null, ""));

            Map<String, Object> page = new HashMap<>(), req = new HashMap<>();
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> call(req, m.getName(), a));
            // Only getRequest gets a special answer; every other PageContext call, attribute
            // access included, goes to the page map.
            PageContext pc = fake(PageContext.class, (o, m, a, p) -> "getRequest".equals(m.getName()) ? request : call(page, m.getName(), a));
            StringBuilder out = new StringBuilder();
            // Each print call appends its first argument to out; 0 and false are the buffer size
            // and auto-flush flag.
            JspWriter writer = fake(JspWriter.class, (o, m, a, p) -> "print".equals(m.getName()) ? out.append(a[0]) : null, 0, false);

            ElementBaseTag tag = new ElementBaseTag();
            tag.setPageContext(pc);
            req.put("user", "kim");
            // The same element is printed twice, yet the expected output holds each piece once, so
            // the second print adds nothing.
            tag.printWebElement(writer, svc, tag.getWebElement("page", svc, false));
            tag.printWebElement(writer, svc, els.get("page"));
            // The script tag gains an "s" query of 32 hex characters, and {user} is filled from
            // the request attribute set above.
            assertTrue(out.toString().matches("<b>base</b>\n<script src=\"/ctx/js/a\\.js\\?s=[0-9a-f]{32}\"></script>\n<p>kim</p>\n"), out.toString());
            // With the mobile flag, "menu" resolves to "menu.mobile"; a leading "#" gives the
            // empty fallback element instead.
            assertEquals("menu.mobile", tag.getWebElement("menu", svc, true).getName());
            assertEquals("", tag.getWebElement("#menu", svc, true).getName());

            // With the request attributes cleared, {user} stays unfilled in the stored html.
            req.clear();
            page.put("ElementCompress", "true");
            tag.storeWebElement(svc, els.get("page"));
            // The stored html leaves out the script tag, whose file went into the page's js
            // CompressContent with the id "/js/a.js".
            assertEquals("<b>base</b>\n<p>{user}</p>\n", ElementBaseTag.getElementTypeStringBuffer(pc, "html").toString());
            assertEquals("/js/a.js", ((CompressContent) page.get(ElementBaseTag.getElementTypeCompressId("js"))).getId());
        }
    }
}
