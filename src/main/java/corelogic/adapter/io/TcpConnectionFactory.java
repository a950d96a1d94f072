/*
 * Hands out TcpConnection instances, reusing pooled ones before opening new sockets. A new
 * connection is tried up to retryCount times, and its remote address is picked round-robin from
 * the resource adapter's address list. Connections come back through releaseConnection and are
 * kept only while the pool is below the adapter's maximum size; otherwise their socket is closed.
 */
package corelogic.adapter.io;

import fenlevex.data.ResourceException;
import fenlevex.data.cci.Connection;
import fenlevex.data.cci.ConnectionFactory;
import fenlevex.data.cci.ConnectionSpec;
import fenlevex.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TcpConnectionFactory implements ConnectionFactory 
{
    private static final String LOG_ID = "<TCP:ConnectionFactory> ";
    private TcpResourceAdapter resourceAdapter;
    /**
     * A concurrent queue, so poll and add can run from several threads without a lock.
     */
    private Queue<TcpConnection> connPool = new ConcurrentLinkedQueue<TcpConnection>();
    /**
     * Index of the next address to hand out; getInetSocketAddress wraps it back to the start.
     */
    private int serverSelectSeq = 0; 
    private int retryCount = 3;
    
    TcpConnectionFactory(TcpResourceAdapter adapter) {
        resourceAdapter = adapter;
    }
    
    @Override
    public Connection getConnection() throws ResourceException {
        return getConnection(null);
    }

    @Override
    public Connection getConnection(ConnectionSpec spec) throws ResourceException {
        // A pooled connection is reused whatever spec is passed; the spec only reaches newly
        // created connections.
        TcpConnection conn = connPool.poll();
        if (conn == null) {
            conn = createConnection(spec);
        } else {
            Logger.debug.println(LOG_ID + "reuse connection " + conn.getId());
        }

        return conn;
    }

    private TcpConnection createConnection(ConnectionSpec spec) throws ResourceException {
        IOException ioe = null;
    	// Each attempt opens a fresh socket and runs an init/close round trip on an interaction;
    	// that close leaves the socket open because a fresh interaction is not in dynamic mode.
    	// After three failed attempts the last IOException is wrapped and thrown.
    	for (int i=0; i<retryCount; i++) { 
            try {
                TcpConnection conn = new TcpConnection(this, spec);
                TcpInteraction interact = (TcpInteraction) conn.createInteraction();
                interact.init();
                interact.close();
                return conn;
            } catch (IOException ie) {
            	ioe = ie;
            }
    	}
    	
        throw new ResourceException(ioe);
    }

    void releaseConnection(TcpConnection conn) {
        // A connection arriving when the pool already holds the adapter's maximum has its socket
        // closed instead.
        if (connPool.size() < resourceAdapter.getMaxPoolSize()) {
            connPool.add(conn);
        } else {
        	conn.closeSocket(true);
        }
    }
    
    synchronized InetSocketAddress getInetSocketAddress() {
        List<InetSocketAddress> socketAddresses = resourceAdapter.getInetSocketAddressList();
        
        // With no configured address the connection is built unconnected, and
        // TcpInteraction.execute later picks the server itself.
        if (socketAddresses.size() == 0) {
        	return null;
        }
        
        // Wrap-around relies on the out-of-range get: with 3 addresses the calls return indexes 0,
        // 1, 2; the fourth finds seq 3, throws, returns index 0 and sets the counter to 1, so the
        // fifth call returns index 1.
        try {
            int seq = serverSelectSeq;
            serverSelectSeq++;
            return socketAddresses.get(seq);    
        } catch (Exception e) {
            serverSelectSeq = 1;
            return socketAddresses.get(0);    
        }
    }

}
