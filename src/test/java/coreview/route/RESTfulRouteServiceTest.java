/*
 * Exercises URL routing. One test asks the started application's routing bean for a route from the
 * shipped configuration. The other starts a RESTfulRouteService on a temporary directory that
 * holds one XML route file and two text route files. Patterns with ${name} parts capture path
 * segments into request attributes and into the target URL. A rewritten file is picked up when
 * runSelectJob runs.
 */
package coreview.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import coreview.WebMock;
import coreview.route.impl.RESTfulRouteService;

import fenlevex.TestApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RESTfulRouteServiceTest {

    /**
     * A mocked request with the given HTTP method and no parameters.
     */
    private static HttpServletRequest req(String method) {
        return WebMock.of(HttpServletRequest.class, method, Collections.emptyMap(), null);
    }

    @Test
    void shippedRoutesOfTheStartedService() {
        UrlRouteService svc = (UrlRouteService) TestApp.start().getBean("coreview.urlRouteService");
        assertEquals("/corelogic/terminal", svc.getRoutingUrl("/cmd/terminal", req("GET"), null));
    }

    @Test
    void routesByPatternAndReadsEditedFiles(@TempDir Path dir) throws Exception {
        TestApp.start();
        File xml = dir.resolve("routes.xml").toFile();
        // The first rule matches only GET and names no template, so the default "main" is stored
        // as "templet". The second rule matches any method, and template "-" leaves that attribute
        // unset. ${http.method} puts in the request method in lower case, as the POST case shows.
        Files.writeString(xml.toPath(), "<url-routing defaultTemplateName=\"main\">"
                + "<url method=\"get\" value=\"user/${id}\">/user/view.do?id=${id}</url>"
                + "<url method=\"*\" value=\"${lang}/doc/${no}\" template=\"-\">/doc.do?l=${lang}&amp;n=${no}&amp;m=${http.method}</url>"
                + "</url-routing>");
        // A text line is METHOD:pattern, then the target, then an optional template.
        // defaultParamRegex limits the parameters in more.txt to digits, while plain.txt keeps the
        // default, which accepts "a-5".
        Files.writeString(dir.resolve("more.txt"), "defaultParamRegex:([0-9]+)\nGET:item/${no} /item.do?no=${no} itemT\n");
        Files.writeString(dir.resolve("plain.txt"), "GET:thing/${no} /thing.do?no=${no}\n");
        RESTfulRouteService svc = new RESTfulRouteService();
        svc.setHomeDir(dir.toString());
        svc.start();
        try {
            HttpServletRequest r = req("GET");
            assertEquals("/user/view.do?id=a-1", svc.getRoutingUrl("/user/a-1", r, null));
            assertEquals("a-1", r.getAttribute("id"));
            assertEquals("main", r.getAttribute("templet"));
            r = req("POST");
            assertEquals("/doc.do?l=ko&n=3&m=post", svc.getRoutingUrl("/ko/doc/3", r, null));
            assertNull(r.getAttribute("templet"));
            // POST misses the GET-only user rule, and a parameter does not span a slash, so
            // "/user/a/b" has no route either.
            assertNull(svc.getRoutingUrl("/user/a-1", r, null));
            assertNull(svc.getRoutingUrl("/user/a/b", req("GET"), null));
            assertEquals("/item.do?no=12", svc.getRoutingUrl("/item/12", req("GET"), null));
            // "x" fails the digits-only parameter regex of more.txt.
            assertNull(svc.getRoutingUrl("/item/x", req("GET"), null));
            assertEquals("/thing.do?no=a-5", svc.getRoutingUrl("/thing/a-5", req("GET"), null));

            Files.writeString(xml.toPath(), "<url-routing><url method=\"GET\" value=\"user/${id}\">/u.do?id=${id}</url></url-routing>");
            // The modification time is moved forward so the rewrite counts as a change even if it
            // lands within the file system's timestamp resolution.
            xml.setLastModified(xml.lastModified() + 5000);
            svc.runSelectJob();
            assertEquals("/u.do?id=7", svc.getRoutingUrl("/user/7", req("GET"), null));
        } finally {
            svc.stop();
        }
    }
}
