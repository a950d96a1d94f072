/*
 * Handles each inbound message on a channel and serves three kinds of client: WebSocket
 * connections upgraded by handshake, comet clients polling over plain HTTP under /comet?, and
 * anything else, which receives the domain policy. Each session is created from the configured
 * class, stored on the channel under the wsSession attribute, opened, and registered with every
 * session manager. The frame, disconnect and error paths read the session back from that
 * attribute. Comet sessions also live in the shared wsMap, keyed by client address and query
 * string, so successive HTTP requests reuse one session. On disconnect WebSocket sessions close at
 * once, while comet sessions are closed later by a pooled task that waits for a reconnect.
 */
package fenlevex.service.websocket.impl;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.log.LoggerFactory;
import fenlevex.log.LoggerWriter;
import fenlevex.pool.Selector;
import fenlevex.service.websocket.WebSocketSession;
import fenlevex.service.websocket.WebSocketSessionManager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.util.AttributeKey;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.Map;

public class WebSocketServerHandler extends SimpleChannelInboundHandler {

	private static final String WEBSOCKET_PATH = "/websocket";
	private WebSocketServerHandshaker handshaker;
	/**
	 * Every manager in this array is told of each session when it opens and again when it is
	 * removed.
	 */
	private WebSocketSessionManager[] wsSessionManager;
	private Class<WebSocketSession> wsSessionClass;
	/**
	 * Comet sessions by comet id, looked up on every /comet? request and cleared by the delayed
	 * closer; WebSocket sessions are never put here.
	 */
	private Map<String, WebSocketSession> wsMap;		
	private LoggerWriter cometLog;
	
	public WebSocketServerHandler(Map<String, WebSocketSession> wsMap, Class<WebSocketSession> wsSessionClass, WebSocketSessionManager... wsSessionManager) {
		this.wsMap = wsMap;
		this.wsSessionManager = wsSessionManager;
		this.wsSessionClass = wsSessionClass;
		cometLog = LoggerFactory.getLoggerWriter("comet");
	}
	
	private void log4Comet(String txt) {
		// The comet writer may be absent, in which case comet logging is skipped.
		if (cometLog != null) {
			cometLog.println(txt);
		}
	}
	
	private WebSocketSession getWebSocketSessionInstance() throws IllegalAccessException, InstantiationException {
		return wsSessionClass.newInstance();
	}
	
	private WebSocketSession createWebSocketSession(ChannelHandlerContext ctx, boolean cometMode) throws Exception {
		Logger.debug.println("<WebSocketSessionHandler> createWebSocketSession");
		WebSocketSession wsSession = getWebSocketSessionInstance();
		if (cometMode) {
			wsSession.setCometMode();
		}
		wsSession.setChannelHandlerContext(ctx);
	    // Binding the session to the channel lets later frames, disconnects and errors on this
	    // channel find it.
	    ctx.channel().attr(AttributeKey.valueOf("wsSession")).set(wsSession);
	    return wsSession;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		Logger.debug.println("<WebSocketSessionHandler> channelRead0 : " + msg);
		if (msg instanceof HttpRequest) {
			Logger.debug.println("<WebSocketSessionHandler> channelRead0 Msg Type : HttpRequest");
			HttpContent content = null;
			if (msg instanceof HttpContent) {
				content = (HttpContent)msg;
			}
            handleHttpRequest(ctx, (HttpRequest) msg, content);
        } else if (msg instanceof WebSocketFrame) {
        	Logger.debug.println("<WebSocketSessionHandler> channelRead0 Msg Type : WebSocketFrame");

            handleWebSocketFrame(ctx, (WebSocketFrame) msg);
        } else {
        	Logger.debug.println("<WebSocketSessionHandler> channelRead0 Msg Type : Other");
        	// Any message that is neither an HTTP request nor a WebSocket frame is answered with
        	// the domain policy.
        	ctx.channel().writeAndFlush(WebSocketServerIndexPage.getDomainPolicy());
        }		
	}
	
	private boolean isGzipSupport(HttpRequest req) {
		try {
			// gzip=false anywhere in the URI turns gzip off even when the client accepts it.
			if (req.uri().indexOf("gzip=false") >= 0) {
				return false;
			}
			// A missing Accept-Encoding header makes get return null and this call throw, which
			// the catch turns into false.
			if (req.headers().get("Accept-Encoding").indexOf("gzip") < 0) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	private String getCometSessionId(HttpRequest req, Channel channel) {
		InetSocketAddress addr = (InetSocketAddress)channel.remoteAddress();
		
		String uri = req.getUri();
		// With no '?', indexOf gives -1 and substring throws, leaving the query empty; otherwise
		// the query keeps its leading '?'.
		int queryIndex = uri.indexOf("?");
		String query = "";
		try {
			query = uri.substring(queryIndex);
		} catch(IndexOutOfBoundsException e) {
			// no query string: keep it empty
		}
	
		return "COMET:"+addr.getAddress().getHostAddress()+":"+query;
	}

	private void handleHttpRequest(ChannelHandlerContext ctx, HttpRequest req, HttpContent body) throws Exception {
		// comet or allow only gets
        if (req.method() != HttpMethod.GET && req.method() != HttpMethod.POST) {
            // Any other method gets 403, and sendHttpResponse closes the connection because the
            // status is not 200.
            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
            return;
        }       
        
        // Comet requests match only when the URI starts with /comet?, so a bare /comet falls
        // through to the handshake.
        if (req.uri().indexOf("/comet?") == 0) {
        	// ComteSessionId = 클라이언트IP : SessId 

        	String sessionId = getCometSessionId(req, ctx.channel());
        	WebSocketSession wsSession = wsMap.get(sessionId);
        	boolean isFirst = false;
        	// The first request for an id creates, opens and registers the session; later requests
        	// reuse the stored one.
        	if (wsSession == null) {
        		wsSession = createWebSocketSession(ctx, true);
        		wsSession.setSessionId(sessionId);
        		wsMap.put(sessionId, wsSession);
    			wsSession.onOpen();
    			for (WebSocketSessionManager manager: wsSessionManager) {
    				manager.registWebSocketSession(wsSession);
    			}
    			isFirst = true;
        	}

			if (req.method() == HttpMethod.POST) {
				// A POST carries one client message in its body; it is answered at once and never
				// becomes the session's channel.
				int readableSize = body.content().readableBytes();
				if (readableSize > 0) {
					byte[] msgBytes = new byte[readableSize];					
					body.content().readBytes(msgBytes);

					String val = new String(msgBytes, CharsetUtil.UTF_8);
					// The body ^x closes the session instead of delivering a message.
					if ("^x".equals(val)) {
						wsSession.forceClose();
					} else {
						wsSession.onMessage(new String(msgBytes, CharsetUtil.UTF_8));
					}
		            // 202 is not 200, so this reply also closes the connection.
		            sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.ACCEPTED));
				} else {
					// An empty body is answered with 404.
					sendHttpResponse(ctx, req, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND));
				}
				return;
			}
			
			// A GET becomes the session's live channel: the new context and attribute replace
			// those of the earlier poll, and the connected flag stops a pending closer from
			// closing the session.
			wsSession.setSocketConnect(true);
			wsSession.setChannelHandlerContext(ctx);
		    ctx.channel().attr(AttributeKey.valueOf("wsSession")).set(wsSession);
		    wsSession.setGzipSupport(isGzipSupport(req));
			ctx.channel().config().setConnectTimeoutMillis(5000);
			
			log4Comet("HTTP REQUEST URL : " + req.uri());
			// Only the first GET is answered here, with the body O; later GETs get no response
			// from this method.
			if (isFirst) {
				DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
	            res.content().writeBytes(Unpooled.copiedBuffer("O", CharsetUtil.UTF_8));
	            HttpUtil.setContentLength(res, res.content().readableBytes());
	            sendHttpResponse(ctx, req, res);
			}
        	return;
        } else if (req.uri().equals("/ws-test")) { 	
        	DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            ByteBuf content = WebSocketServerIndexPage.getContent(getWebSocketLocation(req));
            res.headers().add("Content-Type", "text/html; charset=UTF-8");
            HttpUtil.setContentLength(res, content.readableBytes());
            res.content().writeBytes(content);
            sendHttpResponse(ctx, req, res);
            return;
        } else if (req.uri().equals("/favicon.ico")) {
            DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
            sendHttpResponse(ctx, req, res);
            return;
        }
        
        // Handshake
        WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory(getWebSocketLocation(req), null, false);
        // The handshaker is kept in a field because closing frames are answered through it.
        handshaker = wsFactory.newHandshaker(req);                    

        if (handshaker == null) {
            // A null handshaker means the requested WebSocket version is not supported.
            WebSocketServerHandshakerFactory.sendUnsupportedWebSocketVersionResponse(ctx.channel());
            return;
        } else {
            handshaker.handshake(ctx.channel(), req);
        }
         
		WebSocketSession wsSession = createWebSocketSession(ctx, false);
		wsSession.onOpen();
		// close runs onClose and manager removal only while this marker is present and then
		// removes it; comet sessions never get the marker.
		wsSession.setAttribute("websocket.init", "");
		for (WebSocketSessionManager manager: wsSessionManager) {
			manager.registWebSocketSession(wsSession);
		}		
	}

	private void handleWebSocketFrame(ChannelHandlerContext ctx, WebSocketFrame frame) {
	        		
		// Check for closing frame
		if (frame instanceof CloseWebSocketFrame) {
			// SimpleChannelInboundHandler releases the frame after channelRead0 returns, so it is
			// retained before the handshaker uses it for the close reply.
			handshaker.close(ctx.channel(), (CloseWebSocketFrame) frame.retain());
            return;
		}
		if (frame instanceof PingWebSocketFrame || frame instanceof PongWebSocketFrame) {
			// Both pings and pongs are answered with a pong carrying the same payload, retained
			// for the same reason.
			ctx.channel().writeAndFlush(new PongWebSocketFrame(frame.content().retain()));
			return;
		}
		if (!(frame instanceof TextWebSocketFrame)) {
			// Binary and other frames throw, which reaches exceptionCaught and closes the channel.
			throw new UnsupportedOperationException(String.format("%s frame types not supported", frame.getClass().getName()));
		}    
		String request = ((TextWebSocketFrame) frame).text();
		// The session was bound to this channel while the handshake request was handled.
		WebSocketSession webSocketSession = (WebSocketSession)ctx.channel().attr(AttributeKey.valueOf("wsSession")).get();
		webSocketSession.onMessage(request);		
	}

	private void sendHttpResponse(ChannelHandlerContext ctx, HttpRequest req, DefaultFullHttpResponse res) {
        // Generate an error page if response getStatus code is not OK (200).
        if (res.status().code() != 200) {
            res.content().writeBytes(Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8));
            HttpUtil.setContentLength(res, res.content().readableBytes());
        }

        res.headers().add("Access-Control-Allow-Origin", "*");
        
        // Send the response and close the connection if necessary.
        ChannelFuture f = ctx.channel().writeAndFlush(res);
        // The connection closes after the write when the client did not ask for keep-alive or when
        // the status is not 200, which includes 202 and 403.
        if (!HttpUtil.isKeepAlive(req) || res.status().code() != 200) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }
	
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		super.channelInactive(ctx);
		WebSocketSession wsSession = (WebSocketSession)ctx.channel().attr(AttributeKey.valueOf("wsSession")).get();
		// Channels that never got a session, such as ones closed before a handshake, need no
		// cleanup.
		if (wsSession == null) {
			return;
		}
		wsSession.setSocketConnect(false);
		// Comet clients drop the connection between polls, so closing is deferred to give them a
		// chance to reconnect.
		if (wsSession.isCometMode()) {
			// CometSession 의 경우는 onClose지정된 시간이후 실행
			CometWebSocketCloser closer = new CometWebSocketCloser(this, wsSession);
		    CoreApplication.getInstance().getSelectorPool().addSelector(closer, 1000L);
		} else {
			close(wsSession);
		}
	}
	
	private class CometWebSocketCloser implements Selector {
		
		private WebSocketServerHandler wsHandler;
		private WebSocketSession wsSession;
		/**
		 * Number of 100 ms checks before closing; the default 100 gives about 10 seconds.
		 */
		private long timeout = 100;
		
		private CometWebSocketCloser(WebSocketServerHandler wsHandler, WebSocketSession wsSession) {
			this.wsHandler = wsHandler;
			this.wsSession = wsSession;
			try {
				// The configured value is treated as milliseconds split into 100 ms steps, so
				// 30000 gives 300 checks; a missing or non-Long attribute throws and the default
				// stays.
				long timeoutValue = (Long)CoreApplication.getInstance().getAttribute("websocket.comet.timeout");
				timeout = timeoutValue/100;
			} catch(Exception e) {
				// keep the default timeout
			}
		}
		@Override
		public long runSelectJob() throws InterruptedException {
			for (int i=0; i < timeout; i++) {
				Thread.sleep(100);
				// A new poll has reconnected the session, so it stays open.
				if (wsSession.isSocketConnect()) {
					return -1;
				}
				// A terminated session is closed at once without waiting out the timeout.
				if (wsSession.isTerminated()) {
					break;
				}
			}
			wsHandler.log4Comet(wsSession.getId() + " 이벤트 수신 =========  CLOSE 시도");
			// Once the wait ends without a reconnect, the session is dropped from the comet map,
			// closed and removed from every manager.
			wsHandler.wsMap.remove(wsSession.getId());
			wsSession.onClose();
			for (WebSocketSessionManager manager: wsHandler.wsSessionManager) {
				manager.removeWebSocketSession(wsSession);
			}
			return -1;
		}	
	}
	
	private void close(WebSocketSession wsSession) {
		// Only sessions still carrying the handshake marker are closed, and removing the marker
		// makes a later call do nothing; comet sessions lack it, so nothing happens for them.
		if ((wsSession != null) && (wsSession.getAttribute("websocket.init") != null)) {
			for (WebSocketSessionManager manager: wsSessionManager) {
				manager.removeWebSocketSession(wsSession);
			}
			wsSession.onClose();
			wsSession.removeAttribute("websocket.init");
		}		
	}
	
	@Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// ClosedChannelException is ignored here: it is neither logged nor answered with a close.
		if (!(cause instanceof ClosedChannelException)) {
			Logger.err.println("<WebSocketServerHandler> exceptionCaught", cause);
			try {
				close((WebSocketSession)ctx.channel().attr(AttributeKey.valueOf("wsSession")).get());
			} finally {
				// The channel is closed even if session cleanup throws.
				ctx.channel().close();				
			}
		}
    }
	
    private String getWebSocketLocation(HttpRequest req) {
        return "ws://" + req.headers().get("Host") + WEBSOCKET_PATH;
    }	
}
