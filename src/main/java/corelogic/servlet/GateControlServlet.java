/*
 * Serves one HTTP entry point with three outcomes: a path after the servlet name dispatches to a
 * command from the command manager, a healthcheck=true parameter reports connection pool usage as
 * text, and anything else returns an XML report of the runtime, framework attributes, statistics,
 * services and adapters. init must run first, since it loads the command manager and the optional
 * default authorizer and initializes every command. A command's own authorizer replaces the
 * default; with none at all, the report is limited to loopback clients and, for server names other
 * than localhost, a time-based check value.
 */
package corelogic.servlet;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.data.XmlDataSet;
import fenlevex.db.jdbc.ConnectionInfo;
import fenlevex.log.Logger;
import fenlevex.security.WebAuthorizer;
import fenlevex.service.Service;
import fenlevex.service.performance.PerformanceMonitor;
import fenlevex.service.session.ThreadSession;
import fenlevex.util.DateTime;
import fenlevex.util.NumericUtil;
import fenlevex.util.StringUtil;
import fenlevex.xml.DOMWriter;

import corelogic.spi.adapter.ResourceAdapter;
import corelogic.spi.management.AdapterManagementService;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GateControlServlet extends HttpServlet {
	private static final long serialVersionUID = -136403300471860749L;
	private static final String LOG_ID = "<l:GateControlServlet> ";
	private transient CommandManager manager;
	private String servletAliasName;
	private transient WebAuthorizer author;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		manager = (CommandManager)CoreApplication.getInstance().getBean("corelogic.httpCommandManager");
		
		try{
			// The authorizer is optional: a failed lookup is only logged and author stays null,
			// which puts the report behind the loopback rule below.
			author = (WebAuthorizer)CoreApplication.getInstance().getBean("corelogic.httpWebAuthorizer");
		} catch (Exception e){
			Logger.err.println(LOG_ID+"WebAuthorizer error");
		}
		
		// Every registered command receives this servlet's config before any request is served.
		HttpServletCommand[] commands = manager.getAllCommand();

		for (HttpServletCommand command : commands) {
			command.init(config);
		}
	}
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Must come before any parameter is read, or the container may already have decoded them
		// with its default encoding.
		req.setCharacterEncoding(Configuration.getInstance().getTargetEncoding());
		resp.setHeader("X-Frame-Options","SAMEORIGIN");

		String pathInfo = req.getPathInfo();

		// A path of at least two characters, such as /login, names a command; a bare / or no path
		// falls through to the other branches.
		if (pathInfo != null && pathInfo.length() >= 2) {
			if(author != null){
				req.setAttribute("corelogic.httpWebAuthorizer",author);
			}

			// command name를 구한다.
			// pathInfo의 맨 처음 글자는 '/'로 시작하므로, substring(1)을 사용해
			// 맨 앞의 문자 하나를 [ / ]를 삭제한다.
			String page = pathInfo.substring(1);
			
			// servletAlias Name get
			if (servletAliasName == null) {
				try {
					// Done once, on the first request with a path: for URI /app/gate/login/x and
					// page login/x, indexOf gives 10, so the alias is /app/gate. If page is not
					// found in the URI, substring throws, the error is ignored and a later request
					// tries again.
					String reqUri = req.getRequestURI();
					servletAliasName = reqUri.substring(0, reqUri.indexOf(page) - 1);
					Logger.info.println(LOG_ID+"servlet Alias : " + servletAliasName);
				} catch (IndexOutOfBoundsException ioobe) {}
			}

			// '/'문자가 'page'안에 포함되어 있으면, '/' 이전의 문자열이
			// 'commandName'이 된다.
			int idx = page.indexOf('/');
			// Only text before the first slash counts, so login/x becomes login; a page starting
			// with a slash is kept whole.
			if (idx > 0) page = page.substring(0, idx);

			String commandName = page;
			
			// commandName에 속한 command 클래스를 얻는다.
			HttpServletCommand command = manager.getCommand(commandName);
			// An unknown command is raised as a ServletException rather than falling back to the
			// report.
			if (command == null) throw new ServletException(commandName+" command is not exist");
			
			// When authorize returns false the request ends here with nothing more written by this
			// servlet.
			WebAuthorizer wAuthor = command.getWebAithorizer();
			if (wAuthor == null) wAuthor = author;
			if (wAuthor != null) {
				if (!wAuthor.authorize(req, resp, commandName)) return;
			}
			if(!"terminal".equals(commandName))Logger.debug.println(LOG_ID+"commandName:" + commandName);
			
			// IP, request 정보를 session에 저장한다.
			ThreadSession.getInstance().setAttribute("ID:clientIp", req.getRemoteAddr());
			ThreadSession.getInstance().setAttribute("ID:request", req);
			try {
				// command별 Action 처리
				command.service(req, resp);	
			} finally {
				// The attributes set above are cleared even when the command throws.
				ThreadSession.getInstance().clear();
			}
		}
		/* healthcheck=true 명령어 처리 */
		else if("true".equals(req.getParameter("healthcheck"))){
			String cutline = req.getParameter("cut");
			int cutlinePercent = 100;
			// A missing or non-numeric cut leaves the threshold at 100 percent.
			try{cutlinePercent = Integer.parseInt(cutline);} catch(Exception e){/*비정상*/}

			ConnectionInfo[] infos = ConnectionInfo.getConnectionInfoArray();

			resp.setContentType("text/txt");

			for(ConnectionInfo c : infos){
				int maxSize = c.getMaxSize();
				int useSize = c.getCurrentUseSize();
				int crntSize = c.getCurrentSize();

				// Integer percent of connections in use: 7 of 20 gives 35, so with cut=30 the
				// check fails, while with the default 100 only a fully used pool fails. Pools are
				// checked in order and the first failure stops the output.
				int percent = useSize * 100 / maxSize;

				if(percent >= cutlinePercent){
					throw new ServletException("FAIL HEALTHCHECK");
				} else{
					// Each line holds the pool name's first two characters, then max, in-use and
					// current size, then the percent.
					resp.getWriter().println(c.getName().substring(0,2) + ' ' + maxSize + ' ' + useSize + ' ' + crntSize + ' ' + percent);
				}
			}
		}
		else {
			if(author != null){
				// With an authorizer the report is guarded by it alone, with no command name
				// passed.
				if (!author.authorize(req, resp, null)) return;  
			} else {
				// without an authorizer only clients on this host, by the connection's address, get the page
				if (!InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()) {
					resp.sendError(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				// localhost가 아니면 시간 기반 확인값을 검사한다
				if (!"localhost".equals(req.getServerName()) ) {
					try {
						int mm = Integer.parseInt(DateTime.getFormatString("MM"));
						// The parameter name is two to the power of the MM value plus one: 03
						// gives 16.
						mm = (int)Math.pow(2, mm+1);

						int dd = Integer.parseInt( DateTime.getFormatString("mm") );
						int first = dd / 10;
						int second = dd - (first * 10);

						// The expected value reverses the two digits of the mm value and adds
						// their sum: 47 gives 74 + 11 = 85.
						int newNum = second * 10 + first + (second + first);
						String val = req.getParameter(String.valueOf(mm));
						if( !String.valueOf(newNum).equals(val) ) {
							// On a wrong or missing value the client gets only a form whose field
							// has the expected parameter name, prefilled with text built from the
							// mm value, the client address and a constant, with some digits
							// swapped for letters.
							String z = DateTime.getFormatString("mm")+" "+StringUtil.replaceStr(req.getRemoteAddr(),".", " ")+" 57";
							z = StringUtil.replaceStr(z, "0", "Q");
							z = StringUtil.replaceStr(z, "2", "E");
							z = StringUtil.replaceStr(z, "5", "O");
							z = StringUtil.replaceStr(z, "6", "U");
							z = StringUtil.replaceStr(z, "8", "B");
							z = StringUtil.replaceStr(z, "7", "L");
							resp.setContentType("text/html");
							resp.getWriter().println(
								"<html><body><form action='?' method='POST'><input type='text' name='"+mm+"' value='"+z+"'/></form></body></html>");
							return;
						}
					} catch (Exception ee){
						// Any failure while checking ends the request with an empty response.
						return;
					}
				}
			}
			viewInfo(req, resp);
		}
	}
	
	
	/**
	 *  URL에 명령어가 들어오지 않았을경우의 메시지 처리  
	 * @throws IOException 
	 */
	private void viewInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Logger.info.println(LOG_ID + "view Framework Informantion " + req.getRemoteAddr());
		// The charset is set before the writer is fetched at the end, so the XML is written as
		// UTF-8.
		resp.setContentType("text/xml; charset=utf-8");

		CoreApplication c = CoreApplication.getInstance();
		XmlDataSet xds = new XmlDataSet();
		xds.add("/information", null);
		xds.add("/information/name", "FenleVex");
		xds.add("/information/verdor", "Sample Works Co.");
		xds.add("/information/version", c.getVersionInfo());
		xds.add("/information/http-request-encoding", req.getCharacterEncoding());
		
		xds.add("/information/jvm/java-version", System.getProperty("java.version"));
		xds.add("/information/jvm/java-vendor", System.getProperty("java.vm.vendor"));
		xds.add("/information/jvm/os-name", System.getProperty("os.name"));
		xds.add("/information/jvm/file-encoding", System.getProperty("file.encoding"));
		xds.add("/information/jvm/data-bit", System.getProperty("sun.arch.data.model"));
		
		long freeMem = Runtime.getRuntime().freeMemory();
		long totalMem = Runtime.getRuntime().totalMemory();
		xds.add("/information/jvm", null);
		xds.add("/information/jvm/totalMemory", totalMem);
		// Used memory is derived as total heap minus free heap.
		xds.add("/information/jvm/usedMemory", totalMem - freeMem);
		xds.add("/information/jvm/freeMemory", freeMem);
		
		xds.add("/information/framework-properties", null);
		
		String[] keys = c.getAttribyteKeyArray();
		int seq = 1;
		for (String keyName : keys) {
			String keyValue = c.getAttributeText(keyName);
			// Each add appends a new property element that the put calls address by its 1-based
			// XPath position, so seq must equal the count added so far.
			xds.add("/information/framework-properties/property", null);
			
			String xpath = "/information/framework-properties/property[" + seq + "]";
			xds.put(xpath + "/@key", keyName);
			xds.put(xpath + "/@value", keyValue);
			seq++;
		}		

		// System properties and the thread dump are added only when properties=true or
		// threaddump=true is passed.
		if ("true".equals(req.getParameter("properties"))) {
			xds.add("/information/system-properties", null);
			Enumeration<Object> keys1 = System.getProperties().keys();
			
			int seq1 = 1;
			while (keys1.hasMoreElements()) {
				String key = (String)keys1.nextElement();
				
				xds.add("/information/system-properties/property", null);
				String xpath = "/information/system-properties/property[" + seq1 + "]";
				xds.put(xpath + "/@key"  , key);
				xds.put(xpath + "/@value", System.getProperty(key));
				seq1++;
			}	
		}
		
		if ("true".equals(req.getParameter("threaddump"))) {
			Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
			Iterator<Map.Entry<Thread, StackTraceElement[]>> it = m.entrySet().iterator();
			
			StringBuffer buf = new StringBuffer();
			while (it.hasNext()) {
				Map.Entry<Thread, StackTraceElement[]> e = it.next();
				
				Thread t = e.getKey();
				StackTraceElement[] stes = e.getValue();
				
				// One header line per thread with id, name, class, state and priority, then flags
				// from getText, then one tab-indented line per stack frame.
				buf.append("#"+t.getId()+" Thread[" + t.getName() + "] " + t.getClass().getName() + " " + t.getState().toString()
						+" (" + t.getPriority() + ") "
						+ getText("daemon", t.isDaemon()) + " " + getText("dead", !t.isAlive()) + " " + getText("interrupted", t.isInterrupted()));
				buf.append("\n");
				
				for (StackTraceElement ste : stes) {
					buf.append("\t" + ste.getClassName() + "(" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
					buf.append("\n");
				}
			}
			
			xds.add("/information/thread-dump", buf.toString());
		}
		
		// 통계 처리
		xds.add("/information/statistics", null);
		
		// Each monitor's figures appear only when getInstance returns one for that name.
		PerformanceMonitor pm = PerformanceMonitor.getInstance("webpage");
		if (pm != null) {
			
			xds.add("/information/statistics/webpage/currentTPS", NumericUtil.format(pm.getCurrentTPS(), "#,##0.000"));
			xds.add("/information/statistics/webpage/maxTPS", NumericUtil.format(pm.getMaxTPS(), "#,##0.000"));
			xds.add("/information/statistics/webpage/avgTPS", NumericUtil.format(pm.getAvgTPS(), "#,##0.000"));
		
		}
		
		pm = PerformanceMonitor.getInstance("bld");
		if (pm != null) {
			
			xds.add("/information/statistics/bld/currentTPS", NumericUtil.format(pm.getCurrentTPS(), "#,##0.000"));
			xds.add("/information/statistics/bld/maxTPS", NumericUtil.format(pm.getMaxTPS(), "#,##0.000"));
			xds.add("/information/statistics/bld/avgTPS", NumericUtil.format(pm.getAvgTPS(), "#,##0.000"));
		
		}
		
		xds.add("/information/thread-selectorPool", null);
		xds.add("/information/thread-selectorPool/currentJobQueueSize", c.getSelectorPool().getJobQueueSize());
		xds.add("/information/thread-selectorPool/currentPoolThreadSize", c.getSelectorPool().getPoolThreadSize());
		xds.add("/information/thread-selectorPool/currentRunningObjectSize", c.getSelectorPool().getRunningObjectCount());
		xds.add("/information/thread-selectorPool/jvm-thread-activeCount", Thread.activeCount());
		
		xds.add("/information/services", null);
		Service[] services = c.getServiceManager().getServiceArray();
		int seq1 = 1;
		for (Service service: services) {
			
			xds.add("/information/services/service", null);
			String path = "/information/services/service[" + seq1 + "]";
			xds.put(path + "/@name", service.getName());
			xds.put(path + "/@class", service.getClass().getName());
			xds.put(path + "/@status", service.getStatusText());
			seq1++;
		}
		
		AdapterManagementService ags = (AdapterManagementService)c.getBean("corelogic.adapterService");
		ResourceAdapter[] ads = ags.getResourceAdapterArray();
		xds.add("/information/resource-adapters", null);
		// Reset so adapter positions start again at 1.
		seq1 = 1;
		for (ResourceAdapter adapter: ads) {
			xds.add("/information/resource-adapters/adapter", null);
			String path = "/information/resource-adapters/adapter[" + seq1 + "]";
			xds.put(path + "/@adapter-name", adapter.getName());
			xds.put(path + "/@class-name", adapter.getConnectionFactory().getClass().getName());
			xds.put(path + "/@processor-class", adapter.getProcessorClassName());
			seq1++;
		}
		
		// The whole document is built before anything is written to the response.
		DOMWriter writer = new DOMWriter(resp.getWriter());
		writer.print(xds.getDocument());
	}

	private static String getText(String title, boolean isRight) {
		// False flags become empty strings, leaving only their separating spaces in the header
		// line.
		if (isRight) return title;
		else return "";
	}
}
