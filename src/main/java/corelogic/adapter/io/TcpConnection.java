/*
 * Wraps one blocking TCP socket as a Connection that interactions use to send and receive raw
 * bytes. The socket is opened either in the constructor, when the factory supplies an address, or
 * later by an interaction calling connect, and isInitialize reports whether that has happened.
 * Each connection owns one direct buffer that TcpInteraction fills and drains through
 * getByteBuffer, send and receive. Closing an instance that is still connected hands it back to
 * the factory's pool instead of closing the socket.
 */
package corelogic.adapter.io;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.data.cci.Interaction;
import fenlevex.log.Logger;
import fenlevex.util.Hexa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

public class TcpConnection implements Connection
{
    /**
     * Log prefix; connect appends the connection id so that later messages name the endpoint.
     */
    private String LOG_ID = "<Tcp:Conneciton> ";
    
    private TcpConnectionFactory connectionFactory;

    private SocketChannel channel;
    private InputStream inStream;
    private OutputStream outStream;
    
    private ReadableByteChannel readChannel;
    private WritableByteChannel writeChannel;

    private int localPort;
    private String id;
    private ByteBuffer byteBuffer;
    private int maxSize = 8000;
    private boolean isInit = false;

    /**
     * The spec is not used. If the factory has no address to offer, no socket is opened and isInit
     * stays false until an interaction calls connect itself.
     */
    TcpConnection(TcpConnectionFactory connectionFactory, ConnectionSpec spec)
            throws IOException
    {
        this.connectionFactory = connectionFactory;

        InetSocketAddress addr = connectionFactory.getInetSocketAddress();
        if (addr != null) {
            connect(addr);
        }
    }

    void connect(InetSocketAddress addr) throws IOException
    {
        channel = SocketChannel.open();
        // A failed connect closes the channel before rethrowing, so a failed attempt leaves no
        // open channel behind.
        try {
            channel.configureBlocking(true);
            channel.connect(addr);
        } catch (IOException e) {
            channel.close();
            throw e;
        }

        Socket sock = channel.socket();
        // A 3000 ms read timeout. It applies because reads go through the socket's input stream
        // below; reads on the SocketChannel itself do not honour SO_TIMEOUT.
        sock.setSoTimeout(3000);
        
        inStream = sock.getInputStream();
        readChannel = Channels.newChannel(inStream);
        writeChannel = channel;

        localPort = sock.getLocalPort();
        // The id has the form [remote-ip:remote-port/local-port] and tags the log lines of this
        // connection and of its interactions.
        id = "[" + addr.getAddress().getHostAddress() 
        	+ ":" + addr.getPort() 
        	+ "/" + localPort + "]";
        LOG_ID += id + " ";
        
        // One buffer of maxSize (8000) bytes, reused by every send and receive on this connection;
        // TcpInteraction.execute synchronizes on the connection so that only one processor uses it
        // at a time.
        byteBuffer = ByteBuffer.allocateDirect(maxSize);
        
        // Set last, so it is true only after the connect and stream setup above have succeeded.
        isInit = true;
    }
    
    boolean isInitialize() {
    	return isInit;
    }

    @Override
    public Interaction createInteraction() throws ResourceException {
    	return new TcpInteraction(this);
    }

    @Override
    public void beginTransaction() throws ResourceException {
    }

    @Override
    public void commitTransaction() throws ResourceException {
    }

    @Override
    public void rollbackTransaction() throws ResourceException {
    }

    @Override
    public void close() throws ResourceException {
    	// A live socket goes back to the factory, which pools it or closes it; a disconnected one
    	// is closed here.
    	if (channel.isConnected()) {
            connectionFactory.releaseConnection(this);
        } else {
        	closeSocket(true);
        }
    }

    void closeSocket(boolean isNormal) {
    	try {
            channel.close();
            Logger.info.println(LOG_ID + "socket close");
        } catch (IOException ioe) {
            Logger.info.println(LOG_ID + "socket already close");
        }
    }

    @Override
    public void setBaseConnection(Connection conn) {
    }

    @Override
    public Connection getBaseConnection() {
        return this;
    }

    ByteBuffer getByteBuffer() {
        return byteBuffer;
    }
    
    /**
     * The finally block logs the packet even when the write throws.
     */
    int send(ByteBuffer byteBuffer) throws IOException {
    	try {
    		return writeChannel.write(byteBuffer);
    	} finally {
    		printPacket("SEND", byteBuffer);
    	}
    }
    
    /**
     * Returns -1 once the peer has closed the stream, which TcpInteraction.receive uses to stop
     * reading.
     */
    int receive(ByteBuffer byteBuffer) throws IOException {
    	try {
    		return readChannel.read(byteBuffer);
    	} finally {
    		printPacket("RECV", byteBuffer);
    	}
    }
    
    public String getId() {
    	return id;
    }
    
    private void printPacket(String msg, ByteBuffer byteBuffer) {
        if (!Logger.packet.isPrintMode()) {
            return;
        }

        int size = byteBuffer.limit();
        byte[] buf = new byte[size];

        // Copies bytes 0 up to the given buffer's limit from a duplicate of the connection buffer,
        // so the position and limit in use are left unchanged.
        this.byteBuffer.duplicate().position(0).get(buf);

        Logger.packet.println(LOG_ID + " " + msg + " " + size + "\n" + Hexa.logFormat(20, buf));
    }

}
