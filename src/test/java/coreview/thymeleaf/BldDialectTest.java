/*
 * Renders Thymeleaf pages that use a bld:execute element from BldDialect. The engine reads XHTML
 * templates from a temporary directory, and each render builds a WebContext from WebMock objects
 * carrying one GET parameter. The first test runs a shipped file-reading bld over a CSV in the
 * work home and reads its columns through the prefix. The second renders 200 pages on 8 threads
 * with one shared engine and checks that each page holds the result for its own NAME parameter.
 */
package coreview.thymeleaf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import coreview.WebMock;
import coreview.thymeleaf.dialect.BldDialect;

import fenlevex.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.WebContext;
import org.thymeleaf.templateresolver.FileTemplateResolver;

class BldDialectTest {

    private static TemplateEngine engine(Path dir) {
        FileTemplateResolver resolver = new FileTemplateResolver();
        // The prefix ends in "/" and the suffix is ".html", so the page name "page" resolves to
        // dir/page.html.
        resolver.setPrefix(dir + "/");
        resolver.setSuffix(".html");
        // XHTML mode needs well-formed markup, which the self-closing bld:execute element and the
        // closed tags satisfy.
        resolver.setTemplateMode("XHTML");
        TemplateEngine engine = new TemplateEngine();
        engine.setTemplateResolver(resolver);
        engine.addDialect(new BldDialect());
        return engine;
    }

    /** The page rendered for a GET request with the one parameter name=value. */
    private static String render(TemplateEngine engine, String page, String name, String value) {
        HttpServletRequest req = WebMock.of(HttpServletRequest.class, "GET", Collections.singletonMap(name, new String[] { value }), null);
        return engine.process(page, new WebContext(req, WebMock.of(HttpServletResponse.class, null, null, null),
                WebMock.of(ServletContext.class, null, null, null), Locale.ENGLISH));
    }

    @Test
    void executesAShippedBldIntoThePrefix(@TempDir Path dir) throws Exception {
        TestApp.start();
        // The CSV goes into the work home's file folder, where the bld finds it through the param
        // fileName=view-dialect.csv.
        File csv = new File(TestApp.WORK_HOME, "file/view-dialect.csv");
        csv.getParentFile().mkdirs();
        // The header row names the columns ID, NAME and AMOUNT, and two data rows follow.
        Files.writeString(csv.toPath(), "ID,NAME,AMOUNT\n1,Kim,100\n2,Lee,200\n");
        Files.writeString(dir.resolve("page.html"), "<html xmlns:th=\"http://www.thymeleaf.org\"><body>"
                + "<bld:execute bld=\"file/read-delimited\" prefix=\"rows\" param=\"fileName=view-dialect.csv\"/>"
                + "<p th:text=\"${rows.NAME[0] + '/' + #lists.size(rows.NAME)}\">x</p></body></html>");
        String html = render(engine(dir), "page", "select-rownum", "1");
        assertTrue(html.contains("<p>Kim/1</p>"), html);
    }

    @Test
    void concurrentRendersEachGetTheirOwnRequestsResult(@TempDir Path dir) throws Exception {
        TestApp.start();
        Files.writeString(dir.resolve("hello.html"), "<html xmlns:th=\"http://www.thymeleaf.org\"><body>"
                + "<bld:execute bld=\"java/hello\" prefix=\"out\"/><p th:text=\"${out.MESSAGE[0]}\">x</p></body></html>");
        TemplateEngine engine = engine(dir);
        // 200 renders on 8 threads make renders on the shared engine overlap, which is what the
        // per-request check needs.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<String>> pages = new ArrayList<Future<String>>();
        for (int i = 0; i < 200; i++) {
            String name = "U" + i;
            // name is a new variable on each pass, so each task captures its own value.
            pages.add(threads.submit(() -> render(engine, "hello", "NAME", name)));
        }
        for (int i = 0; i < pages.size(); i++) {
            // Futures are read in the order they were submitted, so index i matches the name
            // "U"+i; get rethrows a failed render wrapped in an ExecutionException.
            String html = pages.get(i).get();
            assertTrue(html.contains("<p>Hello U" + i + "</p>"), html);
        }
        threads.shutdown();
    }
}
