package fenlevex.service.websocket.impl;

import fenlevex.service.websocket.WebSocketSession;
import fenlevex.service.websocket.WebSocketSessionManager;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds each accepted channel's pipeline: HTTP codec, aggregator (the handler reads a request and its
 * body as one message) and a handler of its own, since a handler keeps its connection's handshaker.
 * Every handler shares one session map, because a comet session spans many connections.
 * pickedCipher is taken for an SSL engine, but the service hands over no SSL context, so the plain
 * pipeline has no use for it.
 */
public class WebSocketServerPipelineFactory extends ChannelInitializer<SocketChannel> {
	private Map<String, WebSocketSession> wsMap = new ConcurrentHashMap<String, WebSocketSession>();
	private Class<WebSocketSession> wsSessionClass;
	private WebSocketSessionManager wsSessionManager;
	private InternalWebSocketSesionManager internalWSSessionManager;

	@SuppressWarnings("unchecked")
	public WebSocketServerPipelineFactory(Class wsSessionClass, String[] pickedCipher,
			WebSocketSessionManager wsSessionManager, InternalWebSocketSesionManager internalWSSessionManager) {
		this.wsSessionClass = wsSessionClass;
		this.wsSessionManager = wsSessionManager;
		this.internalWSSessionManager = internalWSSessionManager;
	}

	@Override
	protected void initChannel(SocketChannel ch) {
		ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
				new WebSocketServerHandler(wsMap, wsSessionClass, wsSessionManager, internalWSSessionManager));
	}

	public void clear() {
		wsMap.clear();
	}
}
