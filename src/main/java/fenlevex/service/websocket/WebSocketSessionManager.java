package fenlevex.service.websocket;

/**
 * Registry of live sessions, told of every WebSocket or comet session the handler opens and closes.
 * The service looks the application's one up by its bean id (webSocketSessionManagerId); it is called
 * from several threads.
 */
public interface WebSocketSessionManager {
	/**
	 * Called when the handler opens a WebSocket or comet session.
	 */
	void registWebSocketSession(WebSocketSession wsSession);

	/**
	 * Called when the session closes.
	 */
	void removeWebSocketSession(WebSocketSession wsSession);
}
