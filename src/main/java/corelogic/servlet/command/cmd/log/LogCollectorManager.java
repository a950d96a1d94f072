/*
 * Maps terminal sessions to their LogCollector through a random id string stored in each session,
 * creating, registering and caching a collector the first time an id is requested. Collectors drop
 * their own entry through the package-private removeLogCollector when they retire.
 */
package corelogic.servlet.command.cmd.log;

import fenlevex.CoreApplication;

import corelogic.servlet.command.cmd.base.TerminalSession;

import java.util.Hashtable;
import java.util.Map;

public class LogCollectorManager {

	private static LogCollectorManager instance;
	
	private Map<String, LogCollector> map = new Hashtable<String, LogCollector>();

	public static LogCollectorManager getInstance() {
		if (instance == null) {
			instance = new LogCollectorManager();
		}
		return (instance);
	}

	private String getSessionId(TerminalSession session) {
		String sessionId = (String) session.getAttribute("LogCollector.sessionId");
		if (sessionId == null) {
			// The id is created on first lookup, so even removeLogCollector(session) on a fresh
			// session stores a new id, removes nothing and returns null.
			sessionId = String.valueOf(Math.random());
			session.setAttribute("LogCollector.sessionId", sessionId);
		}
		return sessionId;
	}
	
	public LogCollector getLogCollector(TerminalSession session) {
		String sessionId = getSessionId(session);
		return getLogCollector(sessionId);
	}
	
	public LogCollector getLogCollector(String sessionId) {
		LogCollector logCollector = map.get(sessionId);
		if (logCollector == null) {
			// Construction comes before registration, which the collector's constructor relies on
			// when deciding whether to wrap the console streams.
			logCollector = new LogCollector(this, sessionId);
			CoreApplication.getInstance().getFrameworkEventManager()
					.registFrameworkEventListener(logCollector);
			map.put(sessionId, logCollector);
		}
		return logCollector;
	}

	LogCollector removeLogCollector(String sessionId) {
		return map.remove(sessionId);
	}

	public LogCollector removeLogCollector(TerminalSession session) {
		String sessionId = getSessionId(session);
		return removeLogCollector(sessionId);
	}
}
