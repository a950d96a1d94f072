package fenlevex.service.websocket.impl;

import fenlevex.service.websocket.WebSocketSession;
import fenlevex.service.websocket.WebSocketSessionManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.IdentityCipherSuiteFilter;
import io.netty.handler.ssl.JdkSslContext;
import io.netty.handler.ssl.OptionalSslHandler;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Builds each accepted channel's pipeline: HTTP codec, aggregator (the handler reads a request and its
 * body as one message) and a handler of its own, since a handler keeps its connection's handshaker.
 * Every handler shares one session map, because a comet session spans many connections.
 * With an SSL context the pipeline starts with TLS (pickedCipher, when set, are its cipher suites);
 * unless onlySsl, a client that does not start TLS is served plain on the same port.
 */
public class WebSocketServerPipelineFactory extends ChannelInitializer<SocketChannel> {
	/**
	 * Shared by every handler this factory makes, since a comet session spans connections; clear
	 * empties it.
	 */
	private Map<String, WebSocketSession> wsMap = new ConcurrentHashMap<String, WebSocketSession>();
	private Class<WebSocketSession> wsSessionClass;
	private WebSocketSessionManager wsSessionManager;
	private InternalWebSocketSesionManager internalWSSessionManager;
	private JdkSslContext sslContext;
	private boolean onlySsl;

	@SuppressWarnings("unchecked")
	public WebSocketServerPipelineFactory(Class wsSessionClass, String[] pickedCipher, SSLContext sslContext, boolean onlySsl,
			WebSocketSessionManager wsSessionManager, InternalWebSocketSesionManager internalWSSessionManager) {
		if (sslContext != null) {
			// Server mode, no client certificate, default protocols. A null pickedCipher uses the
			// default suites; IdentityCipherSuiteFilter uses the list as given.
			this.sslContext = new JdkSslContext(sslContext, false, pickedCipher == null ? null : Arrays.asList(pickedCipher),
					IdentityCipherSuiteFilter.INSTANCE, null, ClientAuth.NONE, null, false);
		}
		this.onlySsl = onlySsl;
		this.wsSessionClass = wsSessionClass;
		this.wsSessionManager = wsSessionManager;
		this.internalWSSessionManager = internalWSSessionManager;
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		if (sslContext != null) {
			// A new handler per channel, since TLS state belongs to one connection.
			// OptionalSslHandler looks at the first bytes to choose TLS or plain.
			ch.pipeline().addLast(onlySsl ? sslContext.newHandler(ch.alloc()) : new OptionalSslHandler(sslContext));
		}
		// TLS must come before the HTTP codec. Aggregated requests are limited to 65536 bytes, and
		// larger ones are refused.
		ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
				new WebSocketServerHandler(wsMap, wsSessionClass, wsSessionManager, internalWSSessionManager));
	}

	public void clear() {
		// Only forgets the sessions; it does not close them.
		wsMap.clear();
	}
}
