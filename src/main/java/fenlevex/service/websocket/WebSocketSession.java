/*
 * Base class for a client session on the Netty server; subclasses supply onMessage and may
 * override onOpen and onClose. In WebSocket mode, sendMessage writes each message straight to the
 * channel as a text frame, and the id is built from the remote address. In comet mode, messages
 * are escaped into script calls and queued, and sendMessage registers the session with the
 * application's selector pool. runSelectJob then writes all queued messages as one HTTP response
 * and closes the connection after the write. forceClose stops further sends and ends the
 * connection in either mode.
 */
package fenlevex.service.websocket;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.pool.Selector;
import fenlevex.util.CollectionFactory;
import fenlevex.util.DateTime;
import fenlevex.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

/**
 * HTTP 요청 한건에 대해 할당되는 Session Object<br>
 * WebSocket 상태의 경우 long connection이 유지되지만 HTTP 상태의 경우 서블릿 동작 방식과 유사하게 요청시 마다 생성 & 소멸됨.<br>
 */
public abstract class WebSocketSession implements Selector {
	protected ChannelHandlerContext context;
	protected Channel channel;
	protected InetSocketAddress inetSocketAddress;
	private Map<String, Object> attributeMap = CollectionFactory.getDefaultMap(); 
	private String sessionId;  

	private boolean isCometMode = false; 
	/**
	 * True from the first queued message until runSelectJob drains the queue, so only one selector
	 * registration is pending at a time.
	 */
	private AtomicBoolean isFlushMode = new AtomicBoolean(false);
	private Queue<String> que;

	private boolean isSocketConnect = true;	
	private boolean isGzipSupport;
	
	private long sessionCreateTime = 0;
	private boolean isTerminated = false;
	
	public WebSocketSession() {
		this.sessionCreateTime = System.currentTimeMillis();
	}
	
	public void setCometMode() {
		this.isCometMode = true;
		// Creating the queue is what switches sendMessage to comet delivery. With 200 messages
		// pending, add throws IllegalStateException.
		que = new LinkedBlockingQueue<String>(200);	
	 }
	
	public final void setChannelHandlerContext(ChannelHandlerContext context) {
		this.context = context;
		this.channel = context.channel();
		this.inetSocketAddress = (InetSocketAddress) channel.remoteAddress();

		// Comet sessions get no id here and need setSessionId. setCometMode must come before this
		// method, or the WS id is assigned anyway. The id is "WS:" plus the host address, a colon
		// and the port, so a client on port 51234 gets an id ending in ":51234".
		if (!isCometMode){
			this.sessionId = "WS:" + inetSocketAddress.getAddress().getHostAddress() + ":" + inetSocketAddress.getPort(); 
		}
	}
	
	public boolean isCometMode(){ 
		return isCometMode; 
	 }

	public boolean isSocketConnect(){ 
		return this.isSocketConnect; 
	}
	
	private int connectCount = 0, closeCount = 0;
	public void setSocketConnect(boolean isSocketConnect){
		this.isSocketConnect = isSocketConnect;
	}
	
	public void setSessionId( String id ) {
		this.sessionId = id;
	}

	/**
	 * Gzip 압축 지원 여부 설정
	 */
	public void setGzipSupport( boolean isGzipSupport ) {
		this.isGzipSupport = isGzipSupport;
	}
	
	/**
	 * 클라이언트에서 사용하기 위한 문자열로 변환
	 * SingleQuotation, Backslash, 줄바꿈 문자가 있을 경우 escape 처리 수행 
	 */
	private String getCometMsg(String msg) {
		if (msg == null) {
			msg = "null";
		}
		// The 16 extra chars leave room for a few escapes before the builder has to grow.
		StringBuilder sb = new StringBuilder(msg.length() + 16);
		for (int i = 0; i < msg.length(); i++) {
			char c = msg.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		// For example, it's becomes z.s('it\'s'); and a null message becomes z.s('null');.
		return "z.s('" + sb.toString() + "');";
	 }

	public synchronized void sendMessage(String msg) {
		// After forceClose, every message is dropped silently.
		if(this.isTerminated) return;
		
		if (que != null) {
			que.add(getCometMsg(msg));
			if (!isFlushMode.get()) { 
			   isFlushMode.set(true);
			   // Only the first message since the last flush registers the session with the
			   // selector pool, passing 500L; later messages just join the queue.
			   CoreApplication.getInstance().getSelectorPool().addSelector(WebSocketSession.this, 500L);
			}
		} else {
			channel.writeAndFlush(new TextWebSocketFrame(msg));
		}
	}

	/**
	 * Comet 메시지 전송 수행 
	 */
	public synchronized long runSelectJob() throws InterruptedException {
		DefaultFullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);	
		res.headers().set("Access-Control-Allow-Origin","*");
		
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    PrintWriter pw = null;
	    GZIPOutputStream gzipOut = null;
	    try {
		  // With gzip, the writer chain is PrintWriter, then a UTF-8 writer, then
		  // GZIPOutputStream, then the byte buffer.
		  if(this.isGzipSupport) {
			gzipOut = new GZIPOutputStream(bos);
			pw = new PrintWriter(new OutputStreamWriter(gzipOut, "UTF-8"));
			res.headers().set("Content-Encoding", "gzip");
		  } else {
		    pw = new PrintWriter(new OutputStreamWriter(bos, "UTF-8"));
		  }
	    } catch (IOException ioe) {
	      ioe.printStackTrace();
	    }

	    while (!que.isEmpty()) {
	    	pw.write(que.poll());
	    }
	    pw.flush();
	    // Closing the writer also finishes the gzip stream and writes its trailer, so the bytes
	    // read below are complete and Content-Length matches the compressed size.
	    pw.close();
	    
	    byte[] result = bos.toByteArray();
	    int length = result.length;
	    ByteBuf dynamicBuf = Unpooled.buffer(); 
	    dynamicBuf.capacity(length);	    	    
	    dynamicBuf.writeBytes(result);
	    
	    res.headers().set("Content-Length", length);
	    res.content().writeBytes(dynamicBuf);

	    try {
	    	ChannelFuture f = channel.writeAndFlush(res);
	    	// The connection closes once the response is written, so each flush answers exactly
	    	// one request.
	    	f.addListener(ChannelFutureListener.CLOSE);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    // Cleared last, so a sendMessage after this point registers a new flush.
	    isFlushMode.set(false);
		return -1L;
	}

	public void setAttribute(String key, Object value) {
		this.attributeMap.put(key, value);
	}

	public Object getAttribute(String key) {
		return this.attributeMap.get(key);
	}

	public Object removeAttribute(String key) {
		return this.attributeMap.remove(key);
	}

	public String getId() {
		return sessionId;
	}

	abstract public void onMessage(String msg);
	
	public void onOpen() {
	} 
	
	public void onClose() {}

	protected void log(String msg) { Logger.debug.println(getId() + " " + msg ); }

	/**
	 * Hash and equality use only sessionId, so two sessions of the same class with equal ids, or
	 * both with null ids, count as the same.
	 */
	@Override
	public int hashCode(){ 
        final int prime = 31; 
        int result = 1; 
        result = prime * result + ((sessionId == null) ? 0 :sessionId.hashCode()); 
        return result; 
	} 

	@Override 
    public boolean equals(Object obj){ 
		if (this == obj) return true; 
	
		if (obj == null) return false; 
		if (getClass() != obj.getClass()) return false; 
	
		WebSocketSession other = (WebSocketSession) obj; 
		if (sessionId == null){ 
			if (other.sessionId != null) return false; 
		}else if (!sessionId.equals(other.sessionId)) return false; 
		return true; 
    }

	public long getSessionCreateTime() {
		return sessionCreateTime;
	}
	
	public String getSessionCreateTimeText() {
		return DateTime.getString(sessionCreateTime, "yyyy/MM/dd HH:mm:ss");
	}

	public void forceClose() {
		this.isTerminated = true;
		if(this.isCometMode) {
			try {
				// A comet client gets 403 Forbidden with the CORS header, and the connection
				// closes after the write; write errors are ignored.
				HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
				res.headers().set("Access-Control-Allow-Origin","*");
				
				this.channel.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
			} catch (Exception ignore) {
			}
			this.isSocketConnect = false; 
		}  else {
			// WebSocket sessions are only disconnected; this code sends no close frame.
			this.channel.disconnect();
		}
	}
	
	public boolean isTerminated() {
		return this.isTerminated;
	}
}
