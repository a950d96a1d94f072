package fenlevex.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * <pre>
 * URL(form) 인코딩. null 값은 빈 문자열이 된다.
 * </pre>
 */
public class URLUtil {

	public static String encode(String value, String charset) throws UnsupportedEncodingException {
		if (value == null) return "";
		// Form encoding: a space becomes '+', not %20.
		return URLEncoder.encode(value, charset);
	}
}
