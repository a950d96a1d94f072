package fenlevex.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether a request may run an admin command (null for the information page).
 */
public interface WebAuthorizer {

    /** false stops the request; the authorizer has then written the response itself. */
    boolean authorize(HttpServletRequest req, HttpServletResponse resp, String commandName) throws ServletException, IOException;
}
