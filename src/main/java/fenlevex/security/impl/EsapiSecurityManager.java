package fenlevex.security.impl;

import fenlevex.CoreApplication;
import fenlevex.io.SmartFile;
import fenlevex.log.Logger;
import fenlevex.security.WebSecurityEncoder;
import fenlevex.security.WebSecurityManager;
import fenlevex.util.Base64;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Validator;
import org.owasp.esapi.crypto.CipherText;
import org.owasp.esapi.crypto.PlainText;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.errors.EncryptionException;

/**
 * <pre>
 * ESAPI 의 validator를 참조하여 기본적인 Parameter Validator를 수행한다.
 * 
 * </pre>
 * 
 */
public class EsapiSecurityManager implements WebSecurityManager, WebSecurityEncoder {

	protected Validator validator;
	protected Encoder encoder;

	protected String skipUrlRegExp;
	protected Pattern skipUrlPattern;

	protected Pattern skipParamNamePattern = null;
	protected boolean passMode = false;

	/** response 헤더에 추가할 정보를 키값으로 등록한 배열 */
	private String[] headerKeyArray = null;

	/** response 헤더에 추가할 값을 키:값 조합으로 가지고 있는 map */
	private Map<String, String> responseHeader = CollectionFactory.getDefaultMap();

	/** status 변경 차단여부 */
	private boolean disableChangeStatus = false;

	private boolean presetRequestURI = false;

	/**
	 * <pre>
	 * FENLEVEX_CONFIG_HOME/security 아래에 ESAPI.properties가 있으면 그 경로를 ESAPI 리소스 경로로 설정한 후에
	 * validator와 encoder를 참조한다.
	 * 파일이 없으면 ESAPI 기본 경로를 사용한다.
	 * </pre>
	 */
	public EsapiSecurityManager() {

		/* set the resource directory for esapi import  */
		String propertyHome = CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME") + System.getProperty("file.separator")
				+ "security";
		// The resource path must be set before the first ESAPI.validator() call below, because
		// ESAPI reads its configuration on first use.
		SmartFile sf = new SmartFile(propertyHome, "ESAPI.properties");

		if (sf.exists()) {
			Logger.info.println("<f:EsapiSecurityManager> set homeDir [org.owasp.esapi.resources]" + propertyHome);
			System.setProperty("org.owasp.esapi.resources", propertyHome);
		} else {
			Logger.info.println("<f:EsapiSecurityManager> set DEFAULT homeDir [org.owasp.esapi.resources]");
		}

		Logger.debug.println("<f:EsapiSecurityManager> create validator");
		validator = ESAPI.validator();
		Logger.debug.println("<f:EsapiSecurityManager> validator : " + this.validator.getClass().getName());
		Logger.debug.println("<f:EsapiSecurityManager> create encoder");
		encoder = ESAPI.encoder();
		Logger.debug.println("<f:EsapiSecurityManager> encoder : " + this.encoder.getClass().getName());
	}

	/**
	 * <pre>
	 * pass mode 로 동작할 것인가의 여부를 설정한다. (기본값은 false)
	 * 
	 * pass mode 인 경우에는 요청된 정보를 검증 후 이상이 있으면 exception을 내는 것이 아니라 그냥 로깅 후 원래 값을 리턴한다.
	 * 
	 * </pre>
	 */
	public void setPassMode(boolean passMode) {
		this.passMode = passMode;
	}

	/**
	 * <pre>
	 * 검사를 skip 시킬 URL에 대한 정보를 담고 있다. regex 방식의 표현식을 지원한다.
	 * default 값은 null 이다.
	 * 
	 * </pre>
	 */
	public void setSkipUrlRegExp(String skipUrlRegExp) {
		if (StringUtil.hasText(skipUrlRegExp)) {
			Logger.info.println("<f:EsapiSecurityManager> skipUrlRegExp:" + skipUrlRegExp);
			this.skipUrlRegExp = skipUrlRegExp;
			this.skipUrlPattern = Pattern.compile(skipUrlRegExp);
		}
	}

	/**
	 * <pre>
	 * true 이면 security request를 만들때 원래 request의 getRequestURI() 값을 미리 설정해 두고
	 * 이후에는 그 값을 돌려준다.
	 * </pre>
	 */
	public void setPresetRequestURI(boolean presetRequestURI) {
		this.presetRequestURI = presetRequestURI;
	}

	/**
	 * <pre>
	 * 검사를 skip 시킬 파라메터명에 대한 정보를 담고 있다. regex 방식의 표현식을 지원한다.
	 * default 값은 null 이다.
	 * 
	 * </pre>
	 */
	public void setSkipParameterNameRegExp(String paramNameRegExp) {
		if (StringUtil.hasText(paramNameRegExp)) {
			Logger.info.println("<f:EsapiSecurityManager> skipParameterNameRegExp:" + paramNameRegExp);
			this.skipParamNamePattern = Pattern.compile(paramNameRegExp);
		}
	}

	/**
	 * status 변경대응을 차단할지 여부
	 * @param disableChangeStatus true이면 차단 false이면 사용. default는 false
	 */
	public void setDisableChangeStatus(boolean disableChangeStatus) {
		this.disableChangeStatus = disableChangeStatus;
	}

	/**
	 * <pre>
	 * Set Response Header 정보를 담은 map
	 * keyset에 set한 값은 String[]로 가지고 있다가 response header에 추가한다.
	 * 
	 * </pre>
	 * 
	 * @param responseHeader
	 */
	public void setResponseHeader(Map<String, String> responseHeader) {
		this.responseHeader = responseHeader;
		Set<String> keys = responseHeader.keySet();
		// The key set is copied once here. Keys added to the map later are not sent, while values
		// are still read from the map per response.
		headerKeyArray = keys.toArray(new String[keys.size()]);
	}

	/**
	 * <pre>
	 * get full url
	 * Scans the request for the query string, and converts it into a
	 * String and is appended to url
	 * </pre>
	 * 
	 * @param request
	 *            The HttpServletRequest request
	 * @return StringBuffer The requested URL
	 * 
	 */
	public static StringBuffer getFullUrl(HttpServletRequest request) {

		StringBuffer url = new StringBuffer(request.getRequestURI());
		if (request.getQueryString() != null) {
			url.append('?').append(request.getQueryString());
		}
		return url;
	}

	/**
	 * <pre>
	 * getSecurityRequest(HttpServletRequest req, HttpServletResponse resp) 
	 * 
	 * skip 대상 URL이면 원래 request를, 아니면 검증용 request를 반환한다. 
	 * </pre>
	 * 
	 * @param req  HttpServletRequest
	 * @param resp HttpServletResponse
	 */
	public HttpServletRequest getSecurityRequest(HttpServletRequest req, HttpServletResponse resp) {

		if (this.skipUrlPattern != null) {
			String url = (getFullUrl(req)).toString();
			String contextName = CoreApplication.getInstance().getAttributeText("WEB_CONTEXT_NAME");
			// Strips the context prefix so the skip patterns match paths inside the application;
			// context "/app" and "/app/x?y" give "/x?y".
			if (contextName.length() > 0) {
				url = url.substring(contextName.length());
			}

			if (skipUrlPattern.matcher(url).find()) {
				return req;
			}
		}

		// Set on the original request, so only requests that get wrapped carry this marker.
		req.setAttribute("secure.request", "true");

		String requestURI = null;
		if (presetRequestURI) {
			// Captured from the raw request before wrapping, so the wrapper returns this value
			// later.
			requestURI = req.getRequestURI();
		}
		FenlevexSecurityRequest sreq = new FenlevexSecurityRequest(req, skipParamNamePattern);
		sreq.setPassMode(passMode);
		if (requestURI != null) {
			sreq.setRequestURI(requestURI);
		}
		return sreq;
	}

	/**
	 * <pre>
	 * getSecurityResponse(HttpServletRequest req, HttpServletResponse resp)
	 * 
	 * secure된 response를 반환한다.
	 * </pre>
	 * 
	 * @param req  HttpServletRequest
	 * @param resp HttpServletResponse
	 */
	public HttpServletResponse getSecurityResponse(HttpServletRequest req, HttpServletResponse resp) {
		FenlevexSecurityWrapperResponse sresp = new FenlevexSecurityWrapperResponse(resp);
		sresp.setPassMode(passMode);
		sresp.setDisableChangeStatus(disableChangeStatus);
		if (headerKeyArray != null) {
			for (String keyName : headerKeyArray) {
				// Every configured header is set on each wrapped response.
				sresp.setHeader(keyName, responseHeader.get(keyName));
			}
		}

		return sresp;
	}

	/**
	 * <pre>
	 * HTML을 디코딩해준다.
	 * </pre>
	 * 
	 * @param txt
	 * @return
	 */
	public String decodeForHTML(String txt) {
		return encoder.decodeForHTML(txt);
	}

	/**
	 * <pre>
	 * 파일명이 유효한지체크
	 * </pre>
	 * @param inputFileName
	 */
	public boolean isValidFileName(String inputFileName) {
		return validator.isValidFileName("checkFileName", inputFileName, true);
	}

	/**
	 * <pre>
	 * encrypt
	 * </pre>
	 * @param input
	 * @return String
	 */
	public String encrypt(String input) throws SecurityException {
		try {
			CipherText ciphertext = ESAPI.encryptor().encrypt(
					new PlainText(input));

			// The portable serialized form holds what decrypt needs to rebuild the cipher text.
			// Base64 makes it a String.
			byte[] b = ciphertext.asPortableSerializedByteArray();

			return new String(Base64.encode(b));
		} catch (EncryptionException ee) {
			throw new SecurityException(ee);
		}
	}

	/**
	 * <pre>
	 * decrypt
	 * </pre>
	 * @param input String
	 * @return String
	 */
	public String decrypt(String input) throws SecurityException {

		try {

			// Input must be the Base64 text produced by encrypt.
			byte[] b = Base64.decode(input.toCharArray());

			CipherText restoredCipherText = CipherText.fromPortableSerializedBytes(b);

			PlainText plainText = ESAPI.encryptor().decrypt(restoredCipherText);

			return plainText.toString();

		} catch (EncryptionException ee) {

			throw new SecurityException(ee);
		}
	}

	/**
	 * <pre>
	 * getValidSafeHTML
	 * </pre>
	 * @param text String
	 * @param maxLength int
	 * @param allowNull boolean
	 * @return String
	 */
	public String getValidSafeHTML(String text, int maxLength, boolean allowNull) throws SecurityException {
		try {
			return validator.getValidSafeHTML("safeHtml", text, maxLength, allowNull);
		} catch (Exception e) {
			// Any failure, validation or otherwise, is rethrown as SecurityException.
			throw new SecurityException(e);
		}
	}

	@Override
	public String encodeForHTML(String value) {
		return encoder.encodeForHTML(value);
	}

	@Override
	public String encodeForHTMLAttribute(String value) {
		return encoder.encodeForHTMLAttribute(value);
	}

	@Override
	public String encodeForJavaScript(String value) {
		return encoder.encodeForJavaScript(value);
	}

	@Override
	public String encodeForCSS(String value) {
		return encoder.encodeForCSS(value);
	}

	@Override
	public String encodeForURL(String value) {
		try {
			return encoder.encodeForURL(value);
		} catch (EncodingException ee) {
			// Turns the checked encoding error into an unchecked one so encodeForURL does not
			// declare a checked exception.
			throw new IllegalArgumentException(ee);
		}
	}

}
