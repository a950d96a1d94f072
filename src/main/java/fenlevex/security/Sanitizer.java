package fenlevex.security;

import fenlevex.CoreApplication;
import fenlevex.security.impl.DummySecurityManager;

/**
 * <pre>
 * 웹에서 사용자가 입력한 보안과 관련될 수 있는 문자열을 변환한다.
 * </pre>
 *
 */
public class Sanitizer {

	private static WebSecurityEncoder encoder;

	/**
	 * <pre>
	 * WebSecurityEncoder 객체 가져오기.
	 * 등록된 bean을 가져오지 못하면 DummySecurityManager를 사용한다.
	 * </pre>
	 * @return
	 */
	private static WebSecurityEncoder getEncoder() {
		// Not synchronized, so two threads may both run the lookup; the last one assigned wins.
		if(encoder == null) {
			try {
				encoder = (WebSecurityEncoder) CoreApplication.getInstance().getBean("fenlevex.webSecurityManager");
			} catch (Exception e) {
				// Any lookup failure falls back to the dummy encoder, which is then cached and
				// never looked up again.
				encoder = new DummySecurityManager();
			}
		}
		return encoder;
	}

	/**
	 * <pre>
	 * HTML 변환
	 * </pre>
	 * @param value
	 * @return
	 */
	public static String html(String value) {
		return getEncoder().encodeForHTML(value);
	}

	/**
	 * <pre>
	 * HTML Attribute  변환
	 * </pre>
	 * @param value
	 * @return
	 */
	public static String attr(String value) {
		return getEncoder().encodeForHTMLAttribute(value);
	}

	/**
	 * <pre>
	 * CSS  변환
	 * </pre>
	 * @param value
	 * @return
	 */
	public static String css(String value) {
		return getEncoder().encodeForCSS(value);
	}

	/**
	 * <pre>
	 * JAVASCRIPT  변환
	 * </pre>
	 * @param value
	 * @return
	 */
	public static String javascript(String value) {
		return getEncoder().encodeForJavaScript(value);
	}

	/**
	 * <pre>
	 * URL  변환
	 * </pre>
	 * @param value
	 * @return
	 */
	public static String url(String value) {
		return getEncoder().encodeForURL(value);
	}

}
