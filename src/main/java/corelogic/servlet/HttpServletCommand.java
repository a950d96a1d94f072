package corelogic.servlet;

import fenlevex.security.WebAuthorizer;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A command of GateControlServlet, named by the first path segment after the servlet mapping.
 */
public interface HttpServletCommand {

    /**
     * The servlet's config gives a command access to the servlet's init parameters.
     */
    void init(ServletConfig config) throws ServletException;

    /** The command's own authorizer, or null for the servlet's. */
    WebAuthorizer getWebAithorizer();

    /**
     * A command answers errors itself, for example with sendError.
     */
    void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
}
