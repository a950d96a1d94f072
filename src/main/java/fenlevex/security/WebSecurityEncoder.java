/*
 * Lets callers escape a string for the output context it is written into, with one method per
 * context.
 */
package fenlevex.security;

/**
 * Output encoders used by Sanitizer.
 */
public interface WebSecurityEncoder {

    String encodeForHTML(String value);

    String encodeForHTMLAttribute(String value);

    String encodeForCSS(String value);

    String encodeForJavaScript(String value);

    String encodeForURL(String value);
}
