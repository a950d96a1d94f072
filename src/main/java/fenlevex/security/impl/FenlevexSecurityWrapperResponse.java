package fenlevex.security.impl;

import fenlevex.log.Logger;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Validator;
import org.owasp.esapi.errors.ValidationException;

/**
 * <pre>
 * Response counterpart of FenlevexSecurityRequest: headers set on the response are checked with
 * the ESAPI validator, and status codes are sent as 200 unless status change is disabled.
 * </pre>
 */
public class FenlevexSecurityWrapperResponse extends HttpServletResponseWrapper {

    protected Validator validator;

    /**
     * true: a header that fails validation is still set, with its name and value as given.
     */
    protected boolean isPassMode = false;

    /** true: status codes pass unchanged; false (default): every status is sent as 200 */
    protected boolean disableChangeStatus = false;

    public FenlevexSecurityWrapperResponse(HttpServletResponse response) {
        super(response);
        // Each response gets the validator from the ESAPI configuration.
        validator = ESAPI.validator();
    }

    public void setPassMode(boolean isPassMode) {
        this.isPassMode = isPassMode;
    }

    public void setDisableChangeStatus(boolean disableChangeStatus) {
        this.disableChangeStatus = disableChangeStatus;
    }

    /**
     * A header whose name or value fails validation is logged and left out, or set as given in
     * pass mode.
     */
    @Override
    public void setHeader(String name, String value) {
        try {
            // A name must match HTTPHeaderName, be at most 150 characters and not null; the first
            // argument only labels the check.
            String cleanName = validator.getValidInput("HTTP header name: " + name, name, "HTTPHeaderName", 150,
                    false, false);
            // A value must match HTTPHeaderValue and be at most 1000 characters; null is allowed.
            // Neither input is canonicalized.
            String cleanValue = validator.getValidInput("HTTP header value (" + name + "): " + value, value,
                    "HTTPHeaderValue", 1000, true, false);
            // Set with the values returned by the validator.
            super.setHeader(cleanName, cleanValue);
        } catch (ValidationException e) {
            // The rejected name and value are logged as given.
            Logger.warn.println("ValidationException[setHeader] " + name + "=" + value);
            if (isPassMode) {
                super.setHeader(name, value);
            }
        }
    }

    @Override
    public void setStatus(int sc) {
        // setStatus(404) sends 200 unless disableChangeStatus is true.
        super.setStatus(disableChangeStatus ? sc : SC_OK);
    }

    @Override
    public void sendError(int sc) throws IOException {
        // The error path still runs; only the status sent is 200 unless disableChangeStatus is
        // true.
        super.sendError(disableChangeStatus ? sc : SC_OK);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        // The message is passed on unchanged; only the status is replaced.
        super.sendError(disableChangeStatus ? sc : SC_OK, msg);
    }
}
