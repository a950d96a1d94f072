package fenlevex.service.websocket.impl;

import fenlevex.service.websocket.WebSocketSession;

/**
 * The shipped session: sends each message back to its sender, so that the /ws-test page can be tried.
 */
public class EchoWebSocketSession extends WebSocketSession {

	@Override
	public void onMessage(String msg) {
		// The reply goes to the same session, with the same text.
		sendMessage(msg);
	}
}
