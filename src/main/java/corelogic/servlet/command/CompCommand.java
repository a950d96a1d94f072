package corelogic.servlet.command;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.security.WebAuthorizer;
import fenlevex.util.TextZip;

import corelogic.servlet.HttpServletCommand;
import coreview.layout.element.compress.CompressContent;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The bundles of CompressContent ("comp"): comp/&lt;path&gt;.jsp?c=j|c answers the compressed text of the
 * files whose space-joined paths (relative to the web root) TextZip.digest made into &lt;path&gt;.
 * A path that does not decode, a file of another type or a path holding ".." answers 404, as does a
 * list none of whose files is there; l and s only tell the URLs apart.
 */
public class CompCommand implements HttpServletCommand {

    public void init(ServletConfig config) {
    }

    public WebAuthorizer getWebAithorizer() {
        return null;
    }

    public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // c=j selects js and c=c selects css; any other value, or no c, answers 404 below.
        String type = "j".equals(req.getParameter("c")) ? "js" : "c".equals(req.getParameter("c")) ? "css" : null;
        // Keeps the part after the second slash: "/a/b.jsp" gives "b.jsp". Without a second slash,
        // indexOf gives -1 and the whole path info is kept.
        String name = req.getPathInfo().substring(req.getPathInfo().indexOf('/', 1) + 1);
        if (type == null || !name.endsWith(".jsp")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String[] paths;
        try {
            // ".jsp" is dropped before decoding; the decoded text is a space-separated list of
            // paths.
            paths = TextZip.undigest(name.substring(0, name.length() - ".jsp".length())).split(" ");
        } catch (IllegalArgumentException e) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String contextPath = CoreApplication.getInstance().getAttributeText(CoreApplication.WEB_CONTEXT_NAME);
        CompressContent content = new CompressContent(type);
        for (String path : paths) {
            // Every path must end in the requested type; one bad path rejects the whole list.
            if (!path.endsWith("." + type) || path.contains("..")) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // the paths are already without the context, which setFilepath would take off again
            content.setFilepath(contextPath + path);
        }
        // An empty id means none of the listed files was found.
        if (content.getId().length() == 0) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        resp.setContentType("text/" + ("js".equals(type) ? "javascript" : "css") + "; charset=" + Configuration.getInstance().getTargetEncoding());
        resp.getWriter().print(content.getCompressText());
    }
}
