/*
 * Maps request URLs to internal route URLs using patterns read from .xml and .txt files in a home
 * directory, in each web application's _resource folder and in plugin packages. load parses these
 * sources into a map keyed by HTTP method plus the first path segment, and getRoutingUrl searches
 * that bucket and then the method-only bucket for the first pattern that matches. Captured path
 * values become request attributes and can be filled into the route URL. As a selector,
 * runSelectJob polls the sources' modification times and rebuilds the map when their sum changes.
 */
package coreview.route.impl;

import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.service.AbstractService;
import fenlevex.service.CoreService;
import fenlevex.service.plugin.PluginManager;
import fenlevex.util.StringUtil;
import fenlevex.xml.XMLReferer;

import coreview.route.UrlRouteService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class RESTfulRouteService
	extends AbstractService
	implements UrlRouteService, Selector, CoreService {

	/**
	 * Polling interval in seconds between change checks.
	 */
	private long reloadCheckTimeSec = 3;

	/**
	 * Sum of the modification times of all sources at the last successful load, used as a change
	 * fingerprint.
	 */
	private long lastFileChangedTime = 0L;

	private String homeDir;

	/**
	 * Key is method plus first path segment, such as "GETuser", or the method alone; each list is
	 * kept in load order, and the first matching pattern wins.
	 */
	private Map<String, List<PatternInfo>> urlMap = new HashMap<String, List<PatternInfo>>();

	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	/**
	 * Values of 1 or less are ignored, so the interval stays at least 2 seconds or the default 3.
	 */
	public void setReloadCheckTimeSec(long reloadCheckTimeSec) {
		if (reloadCheckTimeSec > 1L) {
			this.reloadCheckTimeSec = reloadCheckTimeSec;
		}
	}

	/**
	 * Returns the text between the first character and the next "/", e.g. "/user/5" gives "user";
	 * with no later "/" it returns "", which sends the URL to the method-only bucket.
	 */
	private String getFirstUrlElement(String url) {
		try {
			int p = url.indexOf("/", 1);
			if (p < 0) { return ""; }
			return url.substring(1, p);
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * urlMap에 설정정보를 저장한다. 그리고 로딩한 파일의 최종 수정시간을 반환한다.
	 * @param metaFile
	 * @param urlMap
	 */
	private long load(File metaFile, Map<String, List<PatternInfo>> urlMap) throws IOException, SAXException {
		// Files that are not .xml or .txt add 0 to the fingerprint and are not read.
		String metaFileName = metaFile.getName();
		int pos = metaFileName.lastIndexOf(".");
		String ext = metaFileName.substring(pos + 1).toLowerCase();
		if ("xml".equals(ext) == false
			&& "txt".equals(ext) == false) {
			return 0;
		}
		FileInputStream fis = new FileInputStream(metaFile);
		try {
			if ("txt".equals(ext)) {
				this.loadTxt(fis, urlMap);
			} else {
				this.load(fis, urlMap);
			}
		} finally {
			StreamUtil.closeStream(fis);
		}
		Logger.info.println("<v:RESTfulRouteService> REG " + metaFile.getAbsolutePath());
		return metaFile.lastModified();
	}

	/**
	 * Example: "user/${id}" becomes "^user/${id}([a-zA-Z0-9,.;\-_]+)$", so every "}" is followed
	 * by the default parameter regex; a regex already starting with "^" is kept as written.
	 */
	private void storeUrlMap(String methodTxt, String urlRegex, String routeUrl,
		String defaultRegex, Map<String, List<PatternInfo>> urlMap, String templateName) {

		if (urlRegex.indexOf("^") != 0) {
			urlRegex = StringUtil.replaceStr(urlRegex, "}", "}" + defaultRegex);
			urlRegex = "^" + urlRegex + "$";
		}
		String firstUrlElement = this.getFirstUrlElement(urlRegex);
		// "*" is expanded to the six listed methods, giving one entry per method.
		if (methodTxt.equals("*")) {
			methodTxt = "GET,PUT,POST,DELETE,HEAD,OPTIONS";
		}
		String[] methods = StringUtil.split(methodTxt, ",");
		for (String method : methods) {
			String key = null;
			// A pattern whose first segment is a parameter cannot be keyed by a fixed segment, so
			// it goes only into the method-only bucket.
			if (firstUrlElement.indexOf("${") >= 0) {
				key = method;
			} else {
				key = method + firstUrlElement;
			}
			List<PatternInfo> r = urlMap.get(key);
			if (r == null) {
				r = new ArrayList<PatternInfo>();
				urlMap.put(key, r);
			}
			PatternInfo pi = new PatternInfo(urlRegex, routeUrl);
			// A template name of "-" means no template, which lets a txt line opt out of
			// defaultTemplateName.
			if (!"-".equals(templateName) && StringUtil.hasText(templateName)) {
				pi.setTemplateName(templateName);
			}
			r.add(pi);
		}
	}

	/**
	 * Each line looks like "GET:user/${id} /view.jsp tmpl", with space- or tab-separated regex,
	 * route and optional template; "defaultParamRegex" and "defaultTemplateName" lines affect only
	 * the lines that follow them.
	 */
	private void loadTxt(InputStream is, Map<String, List<PatternInfo>> urlMap) throws IOException, SAXException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

		String defaultRegex = "([a-zA-Z0-9,.;\\-_]+)";
		String defaultTemplateName = null;
		// Lines are read to the end of the stream; a line whose ":" is missing or past index 19 is
		// ignored.
		String line;
		while((line = br.readLine()) != null) {
			int delim = line.indexOf(":");

			if (delim > 0 && delim < 20) {
				String keyName = line.substring(0, delim);
				String value   = line.substring(delim + 1);

				if ("defaultParamRegex".equals(keyName)) {
					defaultRegex = value;
					continue;
				}
				if ("defaultTemplateName".equals(keyName)) {
					defaultTemplateName = value;
					continue;
				}
				String methodTxt = keyName;
				String[] items = StringUtil.split(value, " ");
				// Tabs are tried only when splitting on spaces yields a single item.
				if (items.length == 1) {
					items = StringUtil.split(value, "\t");
				}
				if (items.length > 1) {
					String urlRegex = items[0];
					String routeUrl = items[1];
					String templetName = defaultTemplateName;
					// A missing third item leaves the default template in place.
					try {
						templetName = items[2];
					} catch (ArrayIndexOutOfBoundsException ai) {
					}
					this.storeUrlMap(methodTxt, urlRegex, routeUrl, defaultRegex,
						urlMap, templetName);
				}
			}
		}
	}

	/**
	 * Reads attributes of the url-routing root for the defaults, then for each url element its
	 * method, value (regex) and template attributes, with the element text as the route URL.
	 */
	private void load(InputStream is, Map<String, List<PatternInfo>> urlMap) throws IOException, SAXException {

		XmlDataSet xds = new XmlDataSet(is);
		XMLReferer ref = new XMLReferer(xds);

		String defaultTemplateName = ref.lookup("/url-routing").getString("defaultTemplateName");
		String defaultRegex  = ref.lookup("/url-routing").getString("defaultParamRegex");
		if (!StringUtil.hasLength(defaultRegex)) {
			// Default parameter pattern when the XML gives none, as for the txt format.
			defaultRegex = "([a-zA-Z0-9,.;\\-_]+)";
		}
		ref.lookup("/url-routing/url");

		while(ref.next()) {
			String methodTxt = ref.getString("method").toUpperCase();
			String urlRegex  = ref.getString("value");

			String templateName = ref.getString("template");

			if (StringUtil.hasText(templateName) == false) {
				templateName = defaultTemplateName;
			}

			String routeUrl  = ref.getText();

			this.storeUrlMap(methodTxt, urlRegex, routeUrl, defaultRegex, 
				urlMap, templateName);
		}
	}

	/**
	 * Builds a new map from all sources and replaces the field only at the end, so routing keeps
	 * using the old complete map while loading and after a failed load.
	 */
	@SuppressWarnings("unchecked")
	private void load() throws IOException, SAXException {
		Map<String, List<PatternInfo>> urlMap = new HashMap<String, List<PatternInfo>>();
		File f = new File(this.homeDir);
		long checkTime = 0L;

		if (f.exists()) {
			File[] files = f.listFiles();
			for (File metaFile : files) {
				// Load order sets match priority: home directory files, then web application
				// files, then plugin resources, since later entries are appended to the same
				// lists.
				checkTime += this.load(metaFile, urlMap);
			}
		}

		List<String> webappHomeDirs = (List<String>) CoreApplication.getInstance().getAttribute("WEBAPP_HOME_DIRS");
		if (webappHomeDirs != null) {
			for (String webappPath : webappHomeDirs) {
				String xmlPath = webappPath + "/_resource/url-route.xml";
				File xmlFile = new File(xmlPath);
				if (xmlFile.exists()) {
					checkTime += this.load(xmlFile, urlMap);
				}
				String txtPath = webappPath + "/_resource/url-route.txt";
				File txtFile = new File(txtPath);
				if (txtFile.exists()) {
					checkTime += this.load(txtFile, urlMap);
				}
			}
		}

		String[] packageNames = PluginManager.getPluginPackageNameArray();
		for (String packageName : packageNames) {
			URL u = PluginManager.getResource("/"+packageName+"/resource/url-route.xml");
			if (u != null) {
				InputStream is = u.openStream();
				try {
					this.load(is, urlMap);
					checkTime += PluginManager.getLatestModifiedTime(u);
				} finally {
					StreamUtil.closeStream(is);
				}
			}
			u = PluginManager.getResource("/"+packageName+"/resource/url-route.txt");
			if (u != null) {
				InputStream is = u.openStream();
				try {
					this.loadTxt(is, urlMap);
					checkTime += PluginManager.getLatestModifiedTime(u);
				} finally {
					StreamUtil.closeStream(is);
				}
			}
		}

		// On an exception this point is not reached, so the old fingerprint stays and the next
		// poll tries again.
		this.urlMap = urlMap;
		this.lastFileChangedTime = checkTime;
	}

	/**
	 * Patterns are matched against the URL without its leading "/", so they are written without
	 * one.
	 */
	private String getRoutingUrl(String url, String method, List<PatternInfo> r, HttpServletRequest request) {
		if (r != null) {
			if (url.indexOf("/") == 0) {
				url = url.substring(1);
			}
			for (PatternInfo pi : r) {
				Matcher m = pi.getPattern().matcher(url);
				String routeUrl = pi.getRouteUrl();
				String param = null;
				if (m.matches()) {
					// Only route URLs containing "${" get substitutions: ${HTTP.METHOD} gives e.g.
					// "GET", ${http.method} gives "get".
					if (pi.isDynamicUrl()) {
						routeUrl = StringUtil.replaceStr(routeUrl, "${HTTP.METHOD}", method);
						routeUrl = StringUtil.replaceStr(routeUrl, "${http.method}", method.toLowerCase());	
					}
					// Group j is paired with the j-th parameter name; groups beyond that list are
					// not stored.
					int mc = m.groupCount();
					for (int j = 1; j <= mc; j++) {
						String val = m.group(j);
						param = pi.getParameterName(j - 1);
						if (param != null) {
							request.setAttribute(param, val);
							if (pi.isDynamicUrl()) {
								routeUrl = StringUtil.replaceStr(routeUrl, "${" + param + "}", val);
							}
						}
					}
					Logger.debug.println("<f:route> " + routeUrl);
					String templetName = pi.getTemplateName();
					// The template is passed on as the request attribute "templet".
					if (templetName != null) {
						request.setAttribute("templet", pi.getTemplateName());
					}
					return routeUrl;
				}
			}
		}
		return null;
	}

	/**
	 * Tries the bucket for method plus first segment, then the method-only bucket; returns null
	 * when neither has a matching pattern.
	 */
	public String getRoutingUrl(String url, HttpServletRequest request, HttpServletResponse reponse) {
		String method = request.getMethod().toUpperCase();
		String firstUrlElement = this.getFirstUrlElement(url);
		String routeUrl;
		String key;
		List<PatternInfo> r;

		key = method + firstUrlElement;
		r = this.urlMap.get(key);
		routeUrl = this.getRoutingUrl(url, method, r, request);

		if (routeUrl == null) {
			r = this.urlMap.get(method);
			routeUrl = this.getRoutingUrl(url, method, r, request);
		}
		return routeUrl;
	}

	/**
	 * Returns -1 without checking unless start has set status 2; otherwise sums the same kinds of
	 * timestamps load records and reloads when the sum differs.
	 */
	public long runSelectJob() throws InterruptedException {
		if (this.status != 2) {
			return -1L;
		}
		File f = new File(this.homeDir);
		long checkTime = 0L;

		if (f.exists()) {
			File[] files = f.listFiles();
			for (File metaFile : files) {
				if (metaFile.getName().indexOf(".xml") >= 0
				||  metaFile.getName().indexOf(".txt") >= 0) {
					checkTime += metaFile.lastModified();
				}
			}
		}

		@SuppressWarnings("unchecked")
		List<String> webappHomeDirs = (List<String>) CoreApplication.getInstance().getAttribute("WEBAPP_HOME_DIRS");
		if (webappHomeDirs != null) {
			for (String webappPath : webappHomeDirs) {
				String xmlPath = webappPath + "/_resource/url-route.xml";
				File xmlFile = new File(xmlPath);
				if (xmlFile.exists()) {
					checkTime += xmlFile.lastModified();
				}
				String txtPath = webappPath + "/_resource/url-route.txt";
				File txtFile = new File(txtPath);
				if (txtFile.exists()) {
					checkTime += txtFile.lastModified();
				}
			}
		}

		String[] packageNames = PluginManager.getPluginPackageNameArray();
		for (String packageName : packageNames) {
			URL u = PluginManager.getResource("/"+packageName+"/resource/url-route.xml");
			if (u != null) {
				checkTime += PluginManager.getLatestModifiedTime(u);
			}
			u = PluginManager.getResource("/"+packageName+"/resource/url-route.txt");
			if (u != null) {
				checkTime += PluginManager.getLatestModifiedTime(u);
			}
		}

		if (this.lastFileChangedTime != checkTime) {
			try {
				this.load();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Next check delay in milliseconds, e.g. 3 seconds gives 3000.
		return 1000 * this.reloadCheckTimeSec;
	}

	/**
	 * The home directory defaults to "<FENLEVEX_CONFIG_HOME>/url-mapping"; the first load must
	 * succeed before the service is marked running and registered for polling.
	 */
	@Override
	public void start() throws Exception {
		if (this.homeDir == null) {
			this.homeDir = CoreApplication.getInstance().getAttributeText("FENLEVEX_CONFIG_HOME") + "/url-mapping";
		}
		this.load();
		this.status = 2;
		CoreApplication.getInstance().getSelectorPool().addSelector(this);
	}

	/**
	 * Clearing the map makes every routing lookup return null, and status 0 makes later polls
	 * return -1.
	 */
	@Override
	public void stop() throws Exception {
		this.urlMap.clear();
		this.status = 0;
	}

	/**
	 * One compiled route: the matching regex with "${name}" markers removed, the parameter names
	 * in order of appearance, the route URL and an optional template.
	 */
	private static class PatternInfo {

		private Pattern pattern;
		private String regUrl;
		private String routeUrl;
		private List<String> params = new ArrayList<String>();
		private boolean isDynamicUrl = false;

		private String templateName;

		/**
		 * A route URL containing "${" is marked dynamic so matching fills placeholders into it.
		 */
		public PatternInfo(String regex, String url) {
			StringBuffer buf = new StringBuffer();
			this.check(regex, buf);
			this.regUrl = buf.toString();
			this.pattern = Pattern.compile(this.regUrl);
			this.routeUrl = url;
			if (this.routeUrl.indexOf("${") >= 0) {
				this.isDynamicUrl = true;
			}
		}

		public Pattern getPattern() {
			return this.pattern;
		}

		public String getRegexUrl() {
			return regUrl;
		}

		public String getRouteUrl() {
			return this.routeUrl;
		}

		public boolean isDynamicUrl() {
			return this.isDynamicUrl;
		}

		/**
		 * Returns null for an index past the parameter list instead of throwing.
		 */
		public String getParameterName(int idx) {
			try {
				return this.params.get(idx);
			} catch(Exception e) {
				return null;
			}
		}

		public String getTemplateName() {
			return templateName;
		}

		public void setTemplateName(String templateName) {
			this.templateName = templateName;
		}

		/**
		 * Example output: "regexUrl:[^user/([a-z]+)$] (id) routeUrl:[/view.jsp] ".
		 */
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("regexUrl:[" + this.regUrl + "] ");
			int cnt = 0;
			for (String param : this.params) {
				if (cnt == 0) {
					buf.append("(");
				} else {
					buf.append(",");
				}
				buf.append(param);
				cnt++;
			}
			if (cnt != 0) {
				buf.append(") ");
			}
			buf.append("routeUrl:[" + this.routeUrl + "] ");
			return buf.toString();
		}

		/**
		 * /a/b/c/${param1}/d/${param2} 와 같은 패턴URL의 파라미터명을 추출한다. 
		 *  파라미터명을 추출하여 매칭을 위한 정규식을 생성한다.
		 * @param url : /a/b/c/${p1}/d/${p2}
		 * @param buf : String Buffer Instance
		 */
		public void check(String url, StringBuffer buf) {
			// Example: "^user/${id}([a-z]+)$" appends "^user/" to buf, records "id", then recurses
			// on "([a-z]+)$", giving "^user/([a-z]+)$"; a "${" at index 0 is not treated as a
			// parameter.
			int s = url.indexOf("${");
			if (s > 0) {
				int e = url.indexOf("}", s + 1);
				String param = url.substring(s + 2, e);
				params.add(param);
				buf.append(url.subSequence(0, s));
				String postUrl = url.substring(e + 1);
				check(postUrl, buf);
			} else {
				buf.append(url);
			}
		}
	}

}
