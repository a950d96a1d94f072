package coreview.transform;

import coreview.menu.entity.MenuItem;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Rewrites a rendered page before it is sent.
 */
public interface TransformService {

    /** Decides before rendering whether the response must be captured for transform. */
    boolean enable(HttpServletRequest request, String xslName);

    /** Returns the text to send instead of content, or null to send the original bytes. */
    String transform(ServletContext ctx, HttpServletRequest request, HttpServletResponse resp, MenuItem menu,
            String xslName, byte[] content, String encoding) throws ServletException;
}
