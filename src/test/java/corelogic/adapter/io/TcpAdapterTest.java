/*
 * Points the tcp adapter, taken from the management service, at one loopback server per test and
 * runs tcp/upper, which sends NAME and CODE and reads them back. Setup saves the adapter's server
 * list and pool size and sets the pool size to zero; teardown writes both back. Tests cover a
 * whole reply, a reply arriving in two pieces in both fixed-width and delimited layouts, a refused
 * connection and a server that never answers.
 */
package corelogic.adapter.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.schema.Processor;

import corelogic.spi.management.AdapterManagementService;
import corelogic.spi.management.BLContextFactory;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TcpUpperCaseServer;

/** The shipped tcp/upper BLD through the shipped tcp adapter, pointed at loopback servers (no pooling). */
class TcpAdapterTest {
    static TcpResourceAdapter adapter;
    static List<InetSocketAddress> servers;
    static int poolSize;

    @BeforeAll
    static void start() {
        AdapterManagementService svc = (AdapterManagementService) TestApp.start().getBean("corelogic.adapterService");
        adapter = (TcpResourceAdapter) svc.getResourceAdapter("tcp");
        servers = adapter.getInetSocketAddressList();
        poolSize = adapter.getMaxPoolSize();
        adapter.setMaxPoolSize(0);
    }

    @AfterAll
    static void restore() {
        // setServers takes comma-separated host:port text, so the saved addresses are joined back
        // into that form.
        adapter.setServers(servers.stream().map(a -> a.getHostString() + ":" + a.getPort()).collect(Collectors.joining(",")));
        adapter.setMaxPoolSize(poolSize);
    }

    static DataSet run(int port) {
        // Replaces the server list on every call, so each test talks only to its own server.
        adapter.setServers("127.0.0.1:" + port);
        DataSet in = new DataSet();
        in.put("NAME", "kim");
        in.put("CODE", "ab");
        return new InteractionBean().execute("tcp/upper", in);
    }

    @Test
    void sendsInputFieldsAndReadsReplyFields() throws Exception {
        try (ServerSocket server = TcpUpperCaseServer.start()) {
            DataSet out = run(server.getLocalPort());
            assertEquals("KIM", out.getText("NAME"));
            assertEquals("AB", out.getText("CODE"));
        }
    }

    /** A server that answers one request with the given parts, 200 ms apart. */
    static ServerSocket replyInParts(String... parts) throws Exception {
        // Port 0 on loopback with a backlog of one; the thread below serves a single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = server.accept()) {
                // A single read consumes the request, up to 8000 bytes, before any reply is
                // written.
                s.getInputStream().read(new byte[8000]);
                for (String part : parts) {
                    s.getOutputStream().write(part.getBytes());
                    Thread.sleep(200);
                }
            } catch (Exception e) {
                // closed
            }
        }).start();
        return server;
    }

    @Test
    void readsReplySplitAcrossSegments() throws Exception {
        // The fixed-width reply is the NAME text padded by seven spaces and then AB with two
        // spaces, fourteen characters in two writes, so the adapter must keep reading after the
        // first write.
        try (ServerSocket server = replyInParts("KIM", "       AB  ")) {
            DataSet out = run(server.getLocalPort());
            assertEquals("KIM", out.getText("NAME"));
            assertEquals("AB", out.getText("CODE"));
        }
        Processor p = BLContextFactory.getInstance().getIOSchema("tcp/upper").getProcessor();
        // Switches the tcp/upper processor to line and column delimiters. The finally block
        // removes them so the other tests keep the fixed-width layout.
        p.setProperty("delimiter.line", "\\n");
        p.setProperty("delimiter.column", ",");
        try (ServerSocket server = replyInParts("KIM,", "AB\n")) {
            // The first part ends with a comma and the second brings AB and the newline; CODE
            // equal to AB shows the read waited for the line delimiter.
            assertEquals("AB", run(server.getLocalPort()).getText("CODE"));
        } finally {
            p.getProcessProperties().remove("delimiter.line");
            p.getProcessProperties().remove("delimiter.column");
        }
    }

    @Test
    void refusedConnectionAndReadTimeoutFail() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertInstanceOf(ConnectException.class, assertThrows(ResourceException.class, () -> run(closed.getLocalPort())).getCause());
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The silent server accepts the connection but never writes, so the read times out
            // instead of being refused.
            assertInstanceOf(SocketTimeoutException.class, assertThrows(ResourceException.class, () -> run(silent.getLocalPort())).getCause());
        }
    }
}
