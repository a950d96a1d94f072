package fenlevex.security.impl;

import fenlevex.security.WebSecurityEncoder;
import fenlevex.security.WebSecurityManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;

import com.google.common.html.HtmlEscapers;
import com.google.common.net.UrlEscapers;

/**
 * Fallback when bean fenlevex.webSecurityManager is missing or fails: requests and responses are
 * not wrapped; the encoders still escape, without ESAPI. A null value stays null.
 */
public class DummySecurityManager implements WebSecurityManager, WebSecurityEncoder {

    public HttpServletRequest getSecurityRequest(HttpServletRequest req, HttpServletResponse resp) {
        return req;
    }

    public HttpServletResponse getSecurityResponse(HttpServletRequest req, HttpServletResponse resp) {
        return resp;
    }

    public String encodeForHTML(String value) {
        // Guava's HTML escaper also escapes both quote characters.
        return value == null ? null : HtmlEscapers.htmlEscaper().escape(value);
    }

    public String encodeForHTMLAttribute(String value) {
        // Because quotes are escaped, the HTML encoding also serves for quoted attribute values.
        return encodeForHTML(value);
    }

    public String encodeForCSS(String value) {
        if (value == null) {
            return null;
        }
        // Every character but letters and digits becomes a CSS hex escape, e.g. "<" -> "\3c ".
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                // The trailing space ends the escape, so a following hex-digit character is not
                // read into it: "<a" becomes "\3c a".
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            }
        }
        return sb.toString();
    }

    public String encodeForJavaScript(String value) {
        // Returns null for a null value, like the other encoders.
        return StringEscapeUtils.escapeJavaScript(value);
    }

    public String encodeForURL(String value) {
        // Form-parameter escaping, so a space becomes "+": "a b" gives "a+b".
        return value == null ? null : UrlEscapers.urlFormParameterEscaper().escape(value);
    }
}
