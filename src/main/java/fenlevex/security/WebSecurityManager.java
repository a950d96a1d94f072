package fenlevex.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Bean fenlevex.webSecurityManager: wraps requests and responses for checking.
 */
public interface WebSecurityManager {

    /**
     * The request the application should read; DummySecurityManager returns req unchanged.
     */
    HttpServletRequest getSecurityRequest(HttpServletRequest req, HttpServletResponse resp);

    /**
     * The response the application should write to; DummySecurityManager returns resp unchanged.
     */
    HttpServletResponse getSecurityResponse(HttpServletRequest req, HttpServletResponse resp);
}
