package fenlevex.service.websocket.impl;

import fenlevex.service.websocket.WebSocketSession;
import fenlevex.service.websocket.WebSocketSessionManager;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The framework's own set of open sessions, so that stopping the service can close them all.
 */
public class InternalWebSocketSesionManager implements WebSocketSessionManager {
	/**
	 * A concurrent set, so closeAll can iterate while sessions are added or removed, including by
	 * the sessions being closed.
	 */
	final Set<WebSocketSession> sessions = ConcurrentHashMap.newKeySet();

	public void registWebSocketSession(WebSocketSession wsSession) {
		sessions.add(wsSession);
	}

	public void removeWebSocketSession(WebSocketSession wsSession) {
		sessions.remove(wsSession);
	}

	/**
	 * Forces every open session closed; one that fails to close does not stop the others.
	 */
	public void closeAll() {
		for (WebSocketSession wsSession : sessions) {
			try {
				// An exception from one session is ignored so that the rest still close.
				wsSession.forceClose();
			} catch (Exception ignore) {
			}
		}
		// Also drops any session registered while the loop ran.
		sessions.clear();
	}
}
