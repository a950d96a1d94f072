package coreview.thymeleaf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import coreview.WebMock;
import coreview.thymeleaf.dialect.BldDialect;

import fenlevex.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.WebContext;
import org.thymeleaf.templateresolver.FileTemplateResolver;

class BldDialectTest {

    @Test
    void executesAShippedBldIntoThePrefix(@TempDir Path dir) throws Exception {
        TestApp.start();
        File csv = new File(TestApp.WORK_HOME, "file/view-dialect.csv");
        csv.getParentFile().mkdirs();
        Files.writeString(csv.toPath(), "ID,NAME,AMOUNT\n1,Kim,100\n2,Lee,200\n");
        Files.writeString(dir.resolve("page.html"), "<html xmlns:th=\"http://www.thymeleaf.org\"><body>"
                + "<bld:execute bld=\"file/read-delimited\" prefix=\"rows\" param=\"fileName=view-dialect.csv\"/>"
                + "<p th:text=\"${rows.NAME[0] + '/' + #lists.size(rows.NAME)}\">x</p></body></html>");
        FileTemplateResolver resolver = new FileTemplateResolver();
        resolver.setPrefix(dir + "/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode("XHTML");
        TemplateEngine engine = new TemplateEngine();
        engine.setTemplateResolver(resolver);
        engine.addDialect(new BldDialect());

        HttpServletRequest req = WebMock.of(HttpServletRequest.class, "GET",
                Collections.singletonMap("select-rownum", new String[] { "1" }), null);
        String html = engine.process("page", new WebContext(req, WebMock.of(HttpServletResponse.class, null, null, null),
                WebMock.of(ServletContext.class, null, null, null), Locale.ENGLISH));
        assertTrue(html.contains("<p>Kim/1</p>"), html);
    }
}
