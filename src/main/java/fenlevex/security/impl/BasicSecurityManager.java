package fenlevex.security.impl;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre>
 * request와 response를 감싸지 않고 그대로 돌려주는 security manager
 * 
 * </pre>
 * 
 */
public class BasicSecurityManager extends EsapiSecurityManager {

	/**
	 * Inherits the encoders and crypto but hands back the request and response unwrapped, so no
	 * validation runs and no configured headers are added.
	 */
	@Override
	public HttpServletRequest getSecurityRequest(HttpServletRequest req, HttpServletResponse resp) {
		return req;
	}

	@Override
	public HttpServletResponse getSecurityResponse(HttpServletRequest req, HttpServletResponse resp) {
		return resp;
	}
}
