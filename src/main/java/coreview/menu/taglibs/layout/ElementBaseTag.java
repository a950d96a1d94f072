/*
 * Provides the shared logic for JSP tags that emit web elements (content fetched by name from an
 * ElementManagerService) into a page. printWebElement writes an element straight to the output,
 * and storeWebElement appends each typed part of it to a per-type buffer kept in page scope. Both
 * handle required elements first and mark each handled element in a request attribute, so an
 * element is emitted at most once per request. Element names can get a device suffix through
 * LayoutManager, and "${key}" placeholders are filled from the tag's semicolon-separated
 * properties text.
 */
package coreview.menu.taglibs.layout;

import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;

import coreview.layout.LayoutManager;
import coreview.layout.element.ElementInfo;
import coreview.layout.element.ElementManagerService;
import coreview.layout.element.WebElement;
import coreview.layout.element.compress.CompressContent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class ElementBaseTag extends BodyTagSupport {

	/**
	 * Prefix for the request-attribute key that marks an element as already printed or stored;
	 * with the "we:" prefix it becomes "we:webElmnt:<name>".
	 */
	static final String ELEMENT_ID        = "webElmnt:";
	/**
	 * Serves both as the page attribute name holding the map of per-type buffers and as the prefix
	 * of type and compress ids.
	 */
	static final String ELEMENT_TYPE_PREFIX = "webElmntTypPre:";

	/**
	 * Null means names get no device suffix unless getWebElement is told to force one.
	 */
	LayoutManager layoutManager = null;
	Map<String, String> propertiesMap = CollectionFactory.getDefaultMap();

	/**
	 * Parses text such as "title:Home;lang:en" into {title=Home, lang=en}; keys are trimmed but
	 * values are not, and blank items are skipped.
	 */
	public void setProperties(String propertiesTxt) {
		String[] items = StringUtil.split(propertiesTxt, ";");
		for (String item : items) {
			if (StringUtil.hasText(item)) {
				String[] keyVal = StringUtil.split(item, ":");
				propertiesMap.put(keyVal[0].trim(), keyVal[1]);
			}
		}
	}

	public void setAutoDevicePostfix(boolean isEnable) {
		if (isEnable) {
			this.layoutManager = LayoutManager.getInstance();
		}
	}

	/**
	 * Replaces every "${key}" with its property value, e.g. "<h1>${title}</h1>" with title=Home
	 * gives "<h1>Home</h1>"; unknown placeholders are left as they are.
	 */
	String transform(String text) {
		Iterator<String> keyIter = propertiesMap.keySet().iterator();
		while(keyIter.hasNext()) {
			String key = keyIter.next();
			String val = propertiesMap.get(key);
			text = StringUtil.replaceStr(text, "${" + key + "}", val);
		}
		return text;
	}

	public static String getElementTypeId(String type) {
		return ElementBaseTag.ELEMENT_TYPE_PREFIX + type;
	}

	/**
	 * For "css" this gives "webElmntTypPre:css : comp", the page attribute name of that type's
	 * CompressContent.
	 */
	public static String getElementTypeCompressId(String type) {
		return ElementBaseTag.ELEMENT_TYPE_PREFIX + type + " : comp";
	}

	/**
	 * Creates the page-scope map and the buffer for the type on first use, so later calls for the
	 * same type append to one shared buffer until clearElementTypeStringBuffer drops the map.
	 */
	static StringBuffer getElementTypeStringBuffer(PageContext ctx, String type) {
		@SuppressWarnings("unchecked")
		Map<String, StringBuffer> map = (Map<String, StringBuffer>) ctx.getAttribute(ElementBaseTag.ELEMENT_TYPE_PREFIX);
		if (map == null) {
			map = new HashMap<String, StringBuffer>();
			ctx.setAttribute(ElementBaseTag.ELEMENT_TYPE_PREFIX, map);
		}
		StringBuffer buf = map.get(type);
		if (buf == null) {
			buf = new StringBuffer();
			map.put(type, buf);
		}
		return buf;
	}

	static void clearElementTypeStringBuffer(PageContext ctx) {
		ctx.removeAttribute(ElementBaseTag.ELEMENT_TYPE_PREFIX);
	}

	private void storeTypeElementContent(String type, String content) {
		StringBuffer buf = getElementTypeStringBuffer(pageContext, type);
		buf.append(content);

		// Compression bookkeeping only runs when some other code has set the page attribute
		// "ElementCompress", and only for css and js content.
		if (pageContext.getAttribute("ElementCompress") != null) {
			if ("css".equals(type) || "js".equals(type)) {
				String compressId = getElementTypeCompressId(type);
				CompressContent compContent = (CompressContent) pageContext.getAttribute(compressId);
				if (compContent == null) {
					compContent = new CompressContent(type);
					pageContext.setAttribute(compressId, compContent);
				}
				compContent.setTagInfo(content);
			}
		}
	}

	/**
	 * Request scope makes these marks visible to every tag handled in the same request.
	 */
	void setAttribute(String id, Object obj) {
		pageContext.getRequest().setAttribute("we:"+id, obj);
	}

	Object getAttribute(String id) {
		return pageContext.getRequest().getAttribute("we:"+id);
	}

	/**
	 * Prints required elements first, depth first, skipping any already marked, so dependencies
	 * appear before the element that needs them.
	 */
	void printWebElement(JspWriter writer, ElementManagerService svc, WebElement e) {
		String[] requireNames = e.getRequireElementNameArray();
		for (String requireName : requireNames) {
			if (this.getAttribute(ElementBaseTag.ELEMENT_ID+requireName) == null) {
				WebElement required = getWebElement(requireName, svc, false);
				printWebElement(writer, svc, required);
			}
		}
		try {
			if (this.getAttribute(ElementBaseTag.ELEMENT_ID+e.getName()) == null) {

				String content = e.getContent();

				// Brace substitution runs only when the content has "{" but no "${", so content
				// that uses "${key}" is left to transform instead.
				if (content.indexOf("{") > -1 && content.indexOf("${") < 0) {

					Pattern pattern = Pattern.compile("(\\{(.*?)\\})",Pattern.CASE_INSENSITIVE);
					Matcher m = pattern.matcher(content);
					ServletRequest sr = pageContext.getRequest();

					// Each "{key}" is looked up first in the tag properties, then in the request
					// attributes; every occurrence of that literal placeholder is replaced.
					while (m.find()) {
						String keyNm = m.group(2);
						String dynamicName = this.propertiesMap.get(keyNm);
						if (dynamicName == null) {
							dynamicName = (String) sr.getAttribute(keyNm);
						}
						if (dynamicName == null) {
							// A missing value throws an IOException, which the catch below
							// swallows, so the element is neither written nor marked.
							throw new IOException("REQUEST에 [" + m.group(2) + "]속성의 값이 설정되지 않았습니다.");
						}
						content = content.replace(m.group(1), dynamicName);
					}

					Map<String, ElementInfo> eiMap = e.getElementInfoMap();
					// Appends the file's md5 to each src or href value known to the element, e.g.
					// src="a.js" becomes src="a.js?s=<md5>", so a changed file gets a new URL.
					pattern = Pattern.compile("((src|href)=\"(.*?)\")",Pattern.CASE_INSENSITIVE);
					m = pattern.matcher(content);

					while (m.find()) {
						ElementInfo ei = eiMap.get(m.group(3));
						if (ei != null) {
							content = content.replace(m.group(1), m.group(2) + "=\"" + m.group(3) + "?s=" + ei.getMd5() + "\"");
						}
					}

				}

				writer.print(transform(content));
				// Marking happens only after a successful print, so a failed element can be tried
				// again later in the same request.
				this.setAttribute(ElementBaseTag.ELEMENT_ID+e.getName(), e);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Unlike printing, the own-mark is checked before requirements are stored; each typed part
	 * goes through transform and into its type buffer.
	 */
	void storeWebElement(ElementManagerService svc, WebElement e) {
		if (this.getAttribute(ElementBaseTag.ELEMENT_ID+e.getName()) != null) {
			return;
		}
		String[] requireNames = e.getRequireElementNameArray();
		for (String requireName : requireNames) {
			if (this.getAttribute(ElementBaseTag.ELEMENT_ID+requireName) == null) {
				WebElement required = getWebElement(requireName, svc, false);
				storeWebElement(svc, required);
			}
		}
		Iterator<String> keys = e.getKeyIterator();
		while(keys.hasNext()) {
			String typeName = keys.next();
			String content = e.getTypeContent(typeName);
			content = transform(content);
			this.storeTypeElementContent(typeName, content);
		}
		this.setAttribute(ElementBaseTag.ELEMENT_ID+e.getName(), e);
	}

	/**
	 * Resolves the name to look up: "#menu" looks up "menu" with no suffix; otherwise, with a
	 * device name such as "mobile", it tries "menu.mobile" and falls back to "menu" when that is
	 * missing or has an empty name.
	 */
	WebElement getWebElement(String baseName, ElementManagerService svc, boolean forceDevicePosfix) {

		LayoutManager layoutManager = this.layoutManager;

		if (forceDevicePosfix) {
			layoutManager = LayoutManager.getInstance();
		}

		if (baseName.indexOf("#") == 0) {
			baseName = baseName.substring(1);
			layoutManager = null;
		}

		String fullName = baseName;

		if (layoutManager != null) {
			String deviceName = layoutManager.getDeviceName((HttpServletRequest)pageContext.getRequest());
			fullName = baseName + "." + deviceName;
		}

		WebElement e = svc.getWebElement(fullName);

		if (e == null || !StringUtil.hasLength(e.getName())) {
			e = svc.getWebElement(baseName);
		}
		return e;
	}

}
