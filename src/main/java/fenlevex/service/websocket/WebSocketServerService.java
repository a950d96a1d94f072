/*
 * Runs a Netty server whose channels get their handlers from WebSocketServerPipelineFactory.
 * Setters fill in the listen address, SSL keystore, cipher list and session settings before
 * startService. startService resolves the session manager bean, loads the session class, builds
 * the pipeline factory with an optional SSL context, and binds a new server bootstrap. stopService
 * closes open sessions through the internal session manager, closes the server channel and shuts
 * down both event loop groups. The inherited status field is 2 after start, 3 while stopping and 0
 * once stopped.
 */
package fenlevex.service.websocket;

import fenlevex.Configuration;
import fenlevex.CoreApplication;
import fenlevex.io.StreamUtil;
import fenlevex.log.Logger;
import fenlevex.service.UserDaemonService;
import fenlevex.service.websocket.impl.InternalWebSocketSesionManager;
import fenlevex.service.websocket.impl.WebSocketServerPipelineFactory;
import fenlevex.util.StringUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebSocketServerService extends UserDaemonService {
	private String listenIp = null;
	private int listenPort = 8080;

	private ServerBootstrap bootstrap;
	private Channel channel;
	/**
	 * Published at start as the application attribute websocket.comet.timeout; this class does not
	 * read it otherwise.
	 */
	private long cometCloseTimeout = 10000;
	private String webSocketSessionManagerId;
	private String webSocketSessionClassname;
	
	private WebSocketServerPipelineFactory pipelineFactory;

	// SSL 설정 관련
	private String sslKeyManagerFactoryAlgorithm = null;
	private String sslKeystoreType = "PKCS12";
	private String sslProtocol = "TLS";
	private String sslKeystoreFilepath = null;
	private String sslKeystorePassword = null;
	private boolean onlySsl = false;
	/**
	 * Stays null unless setCiphers gets a non-empty list, and is passed to the pipeline factory as
	 * is.
	 */
	private String[] pickedCipher = null;

	private InternalWebSocketSesionManager internalWSSessionManager = new InternalWebSocketSesionManager();
	private ChannelFuture channelFuture;
	
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;

	public void setSslKeyManagerFactoryAlgorithm(
			String sslKeyManagerFactoryAlgorithm) {
		this.sslKeyManagerFactoryAlgorithm = sslKeyManagerFactoryAlgorithm;
	}

	public void setSslKeystoreType(String sslKeystoreType) {
		this.sslKeystoreType = sslKeystoreType;
	}

	public void setSslKeystoreFilepath(String sslKeystoreFilepath) {
		// Stores what Configuration.getSystemValue returns for the argument, not the argument
		// itself.
		this.sslKeystoreFilepath = Configuration
				.getSystemValue(sslKeystoreFilepath);
	}

	public void setSslKeystorePassword(String sslKeystorePassword) {
		this.sslKeystorePassword = sslKeystorePassword;
	}

	public void setSslProtocol(String sslProtocol) {
		// Blank input keeps the current value, which is TLS by default.
		if (StringUtil.hasText(sslProtocol)) {
			this.sslProtocol = sslProtocol;
		}
	}

	public void setOnlySsl(boolean onlySsl) {
		this.onlySsl = onlySsl;
	}

	public void setCiphers(String ciphers) {
		if (StringUtil.hasLength(ciphers)) {
			String[] cipherNames = StringUtil.split(ciphers, ",");
			if (cipherNames.length > 0) {
				pickedCipher = cipherNames;
			}
		}
	}

	public void setWebSocketSessionManagerId(String webSocketSessionManagerId) {
		this.webSocketSessionManagerId = webSocketSessionManagerId;
	}

	public void setWebSocketSessionClassname(String webSocketSessionClassname) {
		this.webSocketSessionClassname = webSocketSessionClassname;
	}

	public void setListenIp(String listenIp) {
		this.listenIp = Configuration.getSystemValue(listenIp);
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public void setCometCloseTimeout(long cometCloseTimeout) {
		this.cometCloseTimeout = cometCloseTimeout;
	}

	private SSLContext createSslContext() {
		SSLContext serverContext = null;
		FileInputStream fin = null;

		try {
			// The algorithm falls back in order: the configured value, then the JVM's
			// KeyManagerFactory default, then SunX509 when that is blank too.
			String algorithm = sslKeyManagerFactoryAlgorithm;
			if (!StringUtil.hasText(algorithm)) {
				algorithm = KeyManagerFactory.getDefaultAlgorithm();
				if (!StringUtil.hasText(algorithm)) {
					algorithm = "SunX509";
				}
			}
			Logger.info
					.println("<WebSocketServerService> sslKeyManagerFactoryAlgorithm:"
							+ algorithm);

			// A null result means no SSL. It is returned when no keystore path is set, when the
			// file is missing, or when any step throws, including a missing keystore password at
			// toCharArray.
			if (!StringUtil.hasLength(sslKeystoreFilepath)) {
				return null;
			}

			if (!new File(sslKeystoreFilepath).exists()) {
				Logger.info
						.println("<WebSocketServerService> file not found. SSL keystore:"
								+ sslKeystoreFilepath);
				return null;
			}

			Logger.info.println("<WebSocketServerService> SSL keystore:"
					+ sslKeystoreFilepath);
			KeyStore ks = KeyStore.getInstance(sslKeystoreType);
			fin = new FileInputStream(sslKeystoreFilepath);
			ks.load(fin, sslKeystorePassword.toCharArray());

			// Setup the key manager factory
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
			kmf.init(ks, sslKeystorePassword.toCharArray());

			// Initialize the SSLContext to work with our key managers.
			serverContext = SSLContext.getInstance(sslProtocol);
			// Null trust managers and a null random source make JSSE use its defaults, so only the
			// server keys come from this keystore.
			serverContext.init(kmf.getKeyManagers(), null, null);
			return serverContext;
		} catch (Exception ex) {
			Logger.err
					.println(
							"<WebSocketServerService> create SSL Context fail.",
							ex);
			return null;
		} finally {
			// Runs on every path, including the early returns, so the keystore stream is closed
			// once it has been opened.
			StreamUtil.closeStream(fin);
		}
	}

	@Override
	public void startService() throws Exception {
		WebSocketSessionManager wsSessionManager = (WebSocketSessionManager) CoreApplication
				.getInstance().getBean(webSocketSessionManagerId);

		CoreApplication.getInstance().setAttribute("websocket.comet.timeout",
				cometCloseTimeout);

		Class wsSessionClass = Class.forName(webSocketSessionClassname);
		// The SSL context is rebuilt on each start, so keystore settings changed through the
		// setters apply at the next start.
		pipelineFactory = new WebSocketServerPipelineFactory(wsSessionClass, pickedCipher, createSslContext(), onlySsl, wsSessionManager, internalWSSessionManager);

        // New event loops on each start: stopService shuts the previous ones down.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        this.bootstrap = new ServerBootstrap();
         
     	this.bootstrap.group(bossGroup, workerGroup)
     		.channel(NioServerSocketChannel.class)
     		.childHandler(pipelineFactory);

		// With no listen IP the server binds to the wildcard address on listenPort, which defaults
		// to 8080. bind is asynchronous and is not waited on, so the start log below can come
		// before a bind failure.
		if (StringUtil.hasLength(listenIp)) {
			channelFuture = this.bootstrap.bind(new InetSocketAddress(
					InetAddress.getByName(listenIp), listenPort));
		} else {
			channelFuture =this.bootstrap.bind(new InetSocketAddress(listenPort));
		}
		status = 2;

		Logger.sys.println("<WebSocketServerService> WebSocketSessionManager:"
				+ wsSessionManager.getClass().getName());
		Logger.sys.println("<WebSocketServerService> WebSocketSession:"
				+ wsSessionClass.getName());
		Logger.sys.println("<WebSocketServerService> start. port:" + listenPort);
	}

	@Override
	public void stopService() {
		status = 3;
		try {
			// Failures while closing sessions are ignored so that the server channel is still shut
			// down.
			this.internalWSSessionManager.closeAll();
		} catch (Exception ignore) {
		}
		
		try {
			// If startService never bound, there is nothing to close.
			if( channelFuture != null ) {
				pipelineFactory.clear();
				
				// Wait until the server socket is closed.
				channelFuture.channel().close().sync();

				// Shut down all event loops to terminate all threads.
				bossGroup.shutdownGracefully();
				workerGroup.shutdownGracefully();
			}

			System.out.println("WebSocketServer stopService");
		} catch (Exception e) {
			System.out.println("WebSocketServer stopService. "  + e.toString());
		} finally {
			// Runs even if closing fails, leaving status 0 so the service counts as stopped.
			bootstrap = null;
			status = 0;
		}
	}
}
