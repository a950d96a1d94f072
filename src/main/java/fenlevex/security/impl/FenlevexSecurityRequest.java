/*
 * Wraps an incoming request so that parameter, header, cookie, session-id and URL reads pass
 * through the ESAPI validator and come back as validated values. Each read first checks the isSkip
 * flag, which is toggled by setting or removing the SKIP_CHECK_XSS attribute; when it is on, raw
 * values are returned, and parameter names matching the skip pattern are also left unvalidated.
 * When validation fails in pass mode, the original data is returned. Otherwise getParameter and
 * getParameterValues throw a RuntimeException, the list-style reads drop the failing entry, and
 * the single-value header, session-id and URL reads return an empty string.
 */
package fenlevex.security.impl;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.util.StringUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Validator;
import org.owasp.esapi.errors.ValidationException;

/**
 * <pre>
 * 시큐리티 쪽 요청에 대한 검증처리를 담당하고 있는 Wrapper..
 * 시큐리티쪽에서 검증된 값들을 기반으로 값들을 처리한다..
 * 
 * 
 * </pre>
 * 
 */
public class FenlevexSecurityRequest extends HttpServletRequestWrapper implements HttpServletRequest {

	/**
	 * Character limit applied to each parameter value, in getParameter, getParameterMap and
	 * getParameterValues alike.
	 */
	protected int defaultMaxLength = 500000;

	/**
	 * Taken from ESAPI in the constructor and shared by every validating read of this wrapper.
	 */
	protected Validator validator;
	/**
	 * The wrapped request, kept so getQueryString, getPathInfo, getRequestURI and getRequestURL2
	 * can read straight from it without validation.
	 */
	protected HttpServletRequest request;
	/**
	 * May be null, in which case no parameter name is exempt from value validation.
	 */
	protected Pattern skipParamNamePattern;

	/** XSS checking을 임시로 disable할 때 사용한다 */
	public static final String SKIP_CHECK_XSS = "__CF:CHK_XSS";

	/**
	 * true 이면 XSS 검사를 하지 않는다.
	 */
	protected boolean isSkip = false;
	/**
	 * Chooses how a validation failure is handled: true returns the original data, false drops,
	 * blanks or throws as each method decides.
	 */
	protected boolean isPassMode = false;

	/**
	 * When non-null, getRequestURI returns this value instead of asking the wrapped request.
	 */
	private String initRequestURI = null;

	public FenlevexSecurityRequest(HttpServletRequest request, Pattern skipParamNamePattern) {
		super(request);
		validator = ESAPI.validator();
		this.request = request;
		this.skipParamNamePattern = skipParamNamePattern;
	}

	public HttpServletRequest getHttpServletRequest() {
		return request;
	}

	public void setPassMode(boolean isPassMode) {
		this.isPassMode = isPassMode;
	}

	public void setRequestURI(String initRequestURI) {
		this.initRequestURI = initRequestURI;
	}

    /**
     * <pre>
     * Request에 검사하지 않도록 설정한다.
     * </pre>
     * @see javax.servlet.ServletRequest#setAttribute(java.lang.String, java.lang.Object)
     */
    @Override
	public void setAttribute(String name, Object o) {
		// The attribute is only a switch: its value is ignored and it is not stored, so every
		// later read through this wrapper skips validation until removeAttribute is called with
		// the same name.
		if (SKIP_CHECK_XSS.equals(name)) {
			isSkip = true;
		} else {
			super.setAttribute(name, o);
		}
	}

    /**
     * <pre>
     * Request 검사를 다시 한다.
     * </pre>
     * @see javax.servlet.ServletRequest#removeAttribute(java.lang.String)
     */
    @Override
	public void removeAttribute(String name) {
		// Only this name turns validation back on; any other name is removed from the wrapped
		// request as usual.
		if (SKIP_CHECK_XSS.equals(name)) {
			isSkip = false;
		} else {
			super.removeAttribute(name);
		}
	}

	/*
	 * Values
	 */
	/**
	 * <pre>
	 * 파라메터를 받는다.
	 * </pre>
	 * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
	 */
	@Override
	public String getParameter(String name) {
		String orig = super.getParameter(name);
		if (isSkip) {
			return orig;
		}

		// A name matching the skip pattern gets its raw value even though it was never validated.
		if (this.skipParamNamePattern != null) {
			if (this.skipParamNamePattern.matcher(name).find()) {
				return orig;
			}
		}

		try {
			// Null and empty values are returned as they are, which keeps them from failing the
			// validator's non-null requirement.
			if (StringUtil.hasText(orig) == false) {
				return orig;
			}
			// The context string includes the name and raw value so the validator's own logging
			// identifies the parameter.
			return validator.getValidInput("HTTP parameter [" + name + "] value:" + orig, orig,
					"HTTPParameterValue", defaultMaxLength, false, false);
		} catch (ValidationException ve) {
			Logger.warn.println("ValidationException[getParameter] " + name + "=[" + orig + "]");
			// Without pass mode a single bad value aborts the read with a RuntimeException
			// wrapping the ValidationException.
			if (isPassMode) {
				return orig;
			} else {
				throw new RuntimeException(ve);
			}
		}
	}
    /**
     * <pre>
     * 상위 request의 dispatcher를 그대로 돌려준다.
     * </pre>
     * @see javax.servlet.ServletRequestWrapper#getRequestDispatcher(java.lang.String)
     */
    @Override
	public RequestDispatcher getRequestDispatcher(String path) {
        return super.getRequestDispatcher(path);
    }
    
    /*
     * get Query String
     */
    public String getQueryString(){
    	return request.getQueryString();
    }
    
    public String getPathInfo(){
    	return request.getPathInfo();
    }

    /**
     * <pre>
     * 요청된 파라메터를 한번에 정리한다.
     * </pre>
     * @see javax.servlet.ServletRequestWrapper#getParameterMap()
     */
    @Override
	public Map getParameterMap() {
    	// Keys are validated with a 100-character limit here, while getParameterNames allows 150,
    	// so a name of 120 characters appears in the names list but is dropped from this map.
    	Map<String, String[]> map = super.getParameterMap();
        if (isSkip) {
            return map;
        }
        Map<String, String[]> cleanMap = new HashMap<String, String[]>();
		Map.Entry<String, String[]> e;
        for (Object o : map.entrySet()) {
        	e = (Map.Entry<String, String[]>) o;
            //
            // The key (name is clean)
            // Values are encoded
            //
        	String name = e.getKey();
            String cleanName, chkVal = null;
            try {
				cleanName = validator.getValidInput("HTTP parameter name: " + name, name, "HTTPParameterName", 100,
						false, false);
				String[] value = e.getValue();
                String[] cleanValues = new String[value.length];
                // The skip pattern exempts only the values; the name itself was already validated
                // just above.
                boolean skipValue = skipParamNamePattern != null && skipParamNamePattern.matcher(name).find();
                for (int j = 0; j < value.length; j++) {
                    chkVal = value[j];
                    // Empty or null values, and those of a name the skip pattern matches, are copied
                    // without validation.
                    if (!skipValue && StringUtil.hasLength(chkVal)) {
						String cleanValue = validator.getValidInput("HTTP parameter [" + name + "] value: " + chkVal,
								chkVal, "HTTPParameterValue", defaultMaxLength, false, false);
                        cleanValues[j] = cleanValue;
                    } else {
                        cleanValues[j] = chkVal;
                    }
                }
                // The map is keyed by the validated name, so a name the validator rewrites appears
                // in its validated form.
                cleanMap.put(cleanName, cleanValues);
            } catch (ValidationException ve) {
            	Logger.warn.println("ValidationException[getParameterMap] " + name + "=(" + chkVal + ")");
    			if (isPassMode) {
    				// In pass mode the first failure discards the entries cleaned so far and hands
    				// back the whole original map; without pass mode only the failing entry is
    				// left out and the loop goes on.
    				return map;
    			}
            }
        }

        return cleanMap;
    }

    /**
     * <pre>
     * 요청된 파라메터명을 돌려준다.
     * </pre>
     * @see javax.servlet.ServletRequestWrapper#getParameterNames()
     */
	@Override
	public Enumeration getParameterNames() {
		Vector v = new Vector();
		Enumeration en = super.getParameterNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			// isSkip is checked per name, so setting it mid-iteration is not possible and the
			// whole list is copied raw.
			if (isSkip) {
				v.add(name);
				continue;
			}

			try {
				String clean = validator.getValidInput("HTTP parameter name: " + name, name, "HTTPParameterName", 150,
						false, false);
				v.add(clean);
			} catch (ValidationException e) {
				Logger.warn.println("ValidationException[getParameterNames] " + name);
    			if (isPassMode) {
    				// Pass mode returns a fresh, unvalidated enumeration of every original name,
    				// not just those after the failure.
    				return super.getParameterNames();
    			}
			}
		}

		return v.elements();
	}

    /**
     * <pre>
     * 요청된 파라메터값을 돌려준다.
     * </pre>
     * @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
     */
    @Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (isSkip) {
			return values;
		}

		// A missing parameter stays null rather than becoming an empty array.
		if (values == null) {
			return null;
		}

		if (skipParamNamePattern != null) {
			if (skipParamNamePattern.matcher(name).find()) {
				return values;
			}
		}

		List<String> newValues = new ArrayList<String>();
		for (String value : values) {
			try {
				// An empty string is kept as-is without validation; every other value, including
				// null, goes to the validator.
				if (value != null && value.equals("")) {
					newValues.add("");
				} else {
					String cleanValue = validator.getValidInput("HTTP parameter [" + name + "] value: " + value,
							value, "HTTPParameterValue", defaultMaxLength, false, false);
					newValues.add(cleanValue);
				}
			} catch (ValidationException e) {
				Logger.warn.println("ValidationException[getParameterValues] " + name + "=[" + value + "]");
    			if (isPassMode) {
    				// In pass mode the original array is returned even if earlier values were
    				// already cleaned; otherwise the read throws.
    				return values;
    			} else {
    				throw new RuntimeException(e);
    			}
			}
		}
        return newValues.toArray(new String[newValues.size()]);
	}

	/*
	 * Header
	 */
	/**
     * <pre>
     * 상위 request의 Secure 여부를 돌려준다.
     * </pre>
     *
     * @return
     *
     * @see javax.servlet.ServletRequest#isSecure()
     */
	@Override
	public boolean isSecure() {
        return super.isSecure();
	}

    /**
     * <pre>
     * getHeader를 처리한다.
     * </pre>
     *
     * @param name
     * @return
     *
     * @see javax.servlet.http.HttpServletRequest#getHeader(java.lang.String)
     */
	@Override
	public String getHeader(String name) {
        String value = super.getHeader(name);
        if (isSkip) {
            return value;
        }

        String lowerNm = name.toLowerCase();
        // Referer and Cookie headers, matched case-insensitively, are returned unvalidated.
        if( lowerNm.equals("referer") || lowerNm.equals("cookie") ) {
            return value;
        }
		String clean = "";
		try {
			// Validated with a 1000-character limit and nulls allowed; on failure without pass
			// mode the empty string set above is returned.
			clean = validator.getValidInput("HTTP header value: " + value, value, "HTTPHeaderValue", 1000, true, false);
        } catch (ValidationException e) {
			Logger.warn.println("ValidationException[getHeader] " + name + "=" + value);
			if (isPassMode) {
				return value;
			}
		}
        return clean;
    }

    /**
     * <pre>
     * cookie 데이터를 받는다.
     * </pre>
     *
     * @return
     *
     * @see javax.servlet.http.HttpServletRequest#getCookies()
     */
    @Override
	public Cookie[] getCookies() {
        Cookie[] cookies = super.getCookies();
        if (isSkip) {
            return cookies;
        }

        // Without skip mode a request with no cookies yields an empty array, while skip mode
        // returns the container's value, which may be null.
        if ( cookies == null ) {
            return new Cookie[0];
        }
        List newCookies = new ArrayList();
        for( Cookie c : cookies ) {
			try {
				String name = validator.getValidInput("Cookie name: " + c.getName(), c.getName(), "HTTPCookieName",
						150, true, false);
                // The name check allows null, so a cookie whose validated name is null is left
                // out.
                if ( name != null ) {
					String value = validator.getValidInput("Cookie value: " + c.getValue(), c.getValue(),
							"HTTPCookieValue", 1000, true, false);
                    int maxAge = c.getMaxAge();
                    String domain = c.getDomain();
                    String path = c.getPath();
                    
                    Cookie n = new Cookie( name, value );
                    // Only name, value, max-age, domain and path are copied into the new cookie;
                    // other cookie properties are not carried over.
                    n.setMaxAge(maxAge);
					if (domain != null) {
                        // strip out brackets and html entities, etc.
                        n.setDomain(validator.getValidInput("Cookie domain: " + domain, domain, "HTTPHeaderValue", 200, false,
                                false));
                    }
					if (path != null) {
						n.setPath(validator.getValidInput("Cookie path: " + path, path, "HTTPHeaderValue", 200, false,
								false));
                    }
                    
                    newCookies.add( n );
                }
            } catch( ValidationException e ) {
                //
                // Even though we couldn't clean their value and return a whole
                // replacement, we CAN at least log it and strip it.
                //
    			Logger.warn.println("Skipping bad cookie: " + c.getName() + "=" + c.getValue(), e);
    			// In pass mode the whole original array is returned on the first bad cookie;
    			// otherwise only that cookie is dropped.
    			if (isPassMode) {
    				return cookies;
    			}
            }
        }
        return (Cookie[]) newCookies.toArray(new Cookie[newCookies.size()]);
    }

    /**
     * <pre>
     * Header에서 name list를 받는다.
     * </pre>
     *
     * @return
     *
     * @see javax.servlet.http.HttpServletRequest#getHeaderNames()
     */
    @Override
	public Enumeration getHeaderNames() {
        Vector v = new Vector();
        Enumeration en = super.getHeaderNames();
        while( en.hasMoreElements() ) {
            try {
                String name = (String) en.nextElement();
                if (isSkip) {
                    v.add(name);
                    continue;
                }

				String clean = validator.getValidInput("HTTP header name: " + name, name, "HTTPHeaderName", 150,
						false, false);
                v.add( clean );
            } catch( ValidationException e ) {
                Logger.warn.println("ValidationException[getHeaderNames]", e);
        			if (isPassMode) {
        				// Pass mode restarts with a fresh, unvalidated enumeration of all header
        				// names.
        				return super.getHeaderNames();
                }
            }
        }

        return v.elements();
    }

    /**
     * <pre>
     * name에 해당하는 Header 값들을 받는다.
     * </pre>
     *
     * @param name
     * @return
     *
     * @see javax.servlet.http.HttpServletRequest#getHeaders(java.lang.String)
     */
    @Override
	public Enumeration getHeaders(String name) {
        Vector v = new Vector();
        Enumeration en = super.getHeaders( name );

        while( en.hasMoreElements() ) {
        	try {
                String value = (String) en.nextElement();
        		if (isSkip) {
        			v.add(value);
        			continue;
        		}

				// Each value of a repeated header is limited to 150 characters, stricter than the
				// 1000 used by getHeader.
				String clean = validator.getValidInput("HTTP header value (" + name + "): " + value, value,
						"HTTPHeaderValue", 150, true, false);
            	v.add( clean );
            } catch (ValidationException e) {
				Logger.warn.println("ValidationException[getHeaders] " + name);
    			if (isPassMode) {
    				// Pass mode returns all original values of this header, discarding those
    				// cleaned so far.
    				return super.getHeaders(name);
    			}
            }
        }

        return v.elements();
    }
    
    /**
     * <pre>
     * 요청된 id값을 받는다.
     * </pre>
     *
     * @return
     *
     * @see javax.servlet.http.HttpServletRequest#getRequestedSessionId()
     */
	@Override
	public String getRequestedSessionId() {
		// The skip flag is not consulted here, so the session id is validated even when checking
		// is switched off.
		String id = super.getRequestedSessionId();
		String clean = "";

		try {
			// With nulls not allowed and a 50-character limit, a request without a session id
			// fails validation and, outside pass mode, yields an empty string.
			clean = validator.getValidInput("Requested cookie: " + id, id, "HTTPJSESSIONID", 50, false, false);
		} catch (ValidationException e) {
			Logger.warn.println("ValidationException[getRequestedSessionId]", e);
			if (isPassMode) {
				return id;
			}
		}
		return clean;
	}

    /**
     * <pre>
     * URI를 가져온다. 미리 설정된 URI가 있으면 그 값을 돌려준다.
     * </pre>
     *
     * @return
     *
     * @see javax.servlet.http.HttpServletRequest#getRequestURI()
     */
	@Override
	public String getRequestURI() {
		// Set by the security manager when URI presetting is on, so later changes on the wrapped
		// request do not affect what this returns.
		if (initRequestURI != null) {
			return initRequestURI;
		} else 
			return request.getRequestURI();
    }

    /**
     * <pre>
     * 검증된 요청 URL을 가져온다.
     * </pre>
     *
     * @return
     *
     * @see javax.servlet.http.HttpServletRequest#getRequestURL()
     */
	public StringBuffer getRequestURL2() {
		// A separate method from the inherited getRequestURL; it validates the full URL against a
		// 2000-character limit unless skip mode is on.
		String url = request.getRequestURL().toString();
		String clean = "";
		try {
			if (isSkip) {
				clean = url;
			} else {
				clean = validator.getValidInput("HTTP URL: " + url, url, "HTTPURL", 2000, false, false);
			}
        } catch (ValidationException e) {
			Logger.warn.println("ValidationException[getRequestURL]", e);
			if (isPassMode) {
				// Pass mode returns the wrapped request's own buffer instead of a new one built
				// from the cleaned text.
				return request.getRequestURL();
			}
		}
        return new StringBuffer(clean);
    }

    /**
     * <pre>
     * Remote Addr를 가져온다.
     * </pre>
     *
     * @return
     *
     * @see javax.servlet.ServletRequest#getRemoteAddr()
     */
	@Override
	public String getRemoteAddr() {
		// remote address 를 가져오기위해...
		String remoteAddrHeaderName = CoreApplication.getInstance().getAttributeText("header.remote.addr");
		// The header to trust for the client address comes from the application attribute; when it
		// is empty, the container's address is used.
		if (StringUtil.hasLength(remoteAddrHeaderName)) {
			// Reading through this.getHeader means the header value is validated too, and a failed
			// value outside pass mode comes back empty and falls through to the container's
			// address.
			String remoteAddr = this.getHeader(remoteAddrHeaderName);
			if (StringUtil.hasLength(remoteAddr)) {
				try {
					String[] addrs = StringUtil.split(remoteAddr, ",");
					// The last comma-separated entry is used, so a header value of "a, b" yields
					// "b".
					return addrs[addrs.length - 1].trim();
				} catch (RuntimeException re) {
					Logger.err.println("getRemoteAddr split with[headerName:" + remoteAddrHeaderName + "]" + remoteAddr,
							re);
				}
			}
		}
		// Reached when no header name is configured, the header is empty, or splitting throws.
		return super.getRemoteAddr();
	}
}
