/*
 * Builds the two fixed replies as UTF-8 Netty buffers. Each call copies the text into a new
 * buffer, so no buffer is shared between responses.
 */
package fenlevex.service.websocket.impl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.CharsetUtil;

/**
 * The page served at /ws-test for trying the socket, and the socket policy answered to a
 * policy-file request.
 */
public class WebSocketServerIndexPage {

	public static ByteBuf getContent(String webSocketLocation) {
		return Unpooled.copiedBuffer("<html><head><title>WebSocket Test</title></head><body>\n"
				+ "<script>\n"
				+ "var socket = new WebSocket('" + webSocketLocation + "');\n"
				+ "socket.onmessage = function(e) { document.getElementById('out').value += e.data + '\\n'; };\n"
				+ "socket.onopen = function(e) { document.getElementById('out').value = 'open\\n'; };\n"
				+ "socket.onclose = function(e) { document.getElementById('out').value += 'closed\\n'; };\n"
				+ "</script>\n"
				+ "<form onsubmit=\"socket.send(this.message.value); return false;\">\n"
				+ "<input type=\"text\" name=\"message\" value=\"Hello\"/><input type=\"submit\" value=\"Send\"/>\n"
				+ "</form>\n<textarea id=\"out\" rows=\"10\" cols=\"60\"></textarea>\n"
				+ "</body></html>\n", CharsetUtil.UTF_8);
	}

	public static ByteBuf getDomainPolicy() {
		// The policy allows every domain and every port. The trailing \0 adds one zero byte after
		// the XML to end the reply.
		return Unpooled.copiedBuffer("<?xml version=\"1.0\"?><cross-domain-policy>"
				+ "<allow-access-from domain=\"*\" to-ports=\"*\"/></cross-domain-policy>\0", CharsetUtil.UTF_8);
	}
}
