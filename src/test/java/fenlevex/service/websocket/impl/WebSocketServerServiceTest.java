/*
 * Tests the WebSocket server service against a running application. The static setup starts the
 * application through TestApp, moves the service to a free loopback port and restarts it, and the
 * network tests then reach it through url and the shared HttpClient. Those tests cover WebSocket
 * echo with session registration and removal, comet long polling and the test page, while two
 * tests drive FlexDecoder and FrameDecoderUnifier directly in an EmbeddedChannel. Only the last
 * two tests need an order: the TLS test changes and then restores the service settings, and the
 * shutdown test stops the framework, so both run after the unordered ones.
 */
package fenlevex.service.websocket.impl;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.service.websocket.WebSocketServerService;
import fenlevex.service.websocket.ssl.FrameDecoderUnifier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.FixedLengthFrameDecoder;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.util.CharsetUtil;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebSocketServerServiceTest {
    static WebSocketServerService svc;
    /**
     * hasWsSession reads this manager's sessions directly to see when a connection is registered
     * and when it is dropped.
     */
    static InternalWebSocketSesionManager manager;
    /**
     * Holds only host and port, so each test prefixes its own scheme (http, ws or https).
     */
    static String url;
    static int port;
    static HttpClient http = HttpClient.newHttpClient();

    /** Moves the running service to a free loopback port. */
    @BeforeAll
    static void start() throws Exception {
        CoreApplication app = TestApp.start();
        svc = (WebSocketServerService) app.getBean("fenlevex.webSocketServerService");
        manager = (InternalWebSocketSesionManager) app.getBean("fenlevex.webSocketSessionManager");
        // Port 0 lets the operating system pick a free port, and the socket is closed at once so
        // the service can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        svc.setListenPort(port);
        url = "127.0.0.1:" + port;
        // The listen port is set before this stop and start, so the service comes back listening
        // on the chosen port.
        restart();
    }

    /** Starts the service again with its current settings and waits until it listens. */
    static void restart() throws Exception {
        svc.stop();
        svc.start();
        // Readiness is a plain TCP connect, which succeeds as soon as the service accepts
        // connections on the port.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about five seconds in all.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        // One final check turns a condition that never held into a test failure instead of a
        // silent timeout.
        assertTrue(cond.getAsBoolean());
    }

    static boolean hasWsSession() {
        // Only sessions whose id starts with WS: count, so sessions of other kinds in the manager
        // do not satisfy the waits.
        return manager.sessions.stream().anyMatch(s -> s.getId().startsWith("WS:"));
    }

    static String get(String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://" + url + path)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void socketEchoesAndCloseEndsSession() throws Exception {
        CompletableFuture<String> reply = new CompletableFuture<>();
        WebSocket ws = http.newWebSocketBuilder().buildAsync(URI.create("ws://" + url + "/websocket"),
                new WebSocket.Listener() {
                    public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                        reply.complete(data.toString());
                        return null;
                    }
                }).get(5, TimeUnit.SECONDS);
        // Waiting until the session is registered makes the later check for its removal
        // meaningful.
        waitFor(WebSocketServerServiceTest::hasWsSession);
        ws.sendText("hello", true);
        assertEquals("hello", reply.get(5, TimeUnit.SECONDS));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
        // The close handshake must lead the manager to drop the session within the polling window.
        waitFor(() -> !hasWsSession());
    }

    @Test
    void cometLongPollDeliversPostedMessage() throws Exception {
        // The first request for id 1 must answer O at once, while the next request for the same id
        // stays open until a message is posted.
        assertEquals("O", get("/comet?id=1"));
        CompletableFuture<HttpResponse<String>> poll = http.sendAsync(
                HttpRequest.newBuilder(URI.create("http://" + url + "/comet?id=1")).build(),
                HttpResponse.BodyHandlers.ofString());
        // Gives the long poll time to reach the server before the POST is sent.
        Thread.sleep(200);
        HttpResponse<String> post = http.send(HttpRequest.newBuilder(URI.create("http://" + url + "/comet?id=1"))
                .POST(HttpRequest.BodyPublishers.ofString("it's")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(202, post.statusCode());
        // The posted text comes back wrapped in a z.s call with the apostrophe escaped, so it's
        // becomes 'it\'s'.
        assertEquals("z.s('it\\'s');", poll.get(5, TimeUnit.SECONDS).body());
    }

    @Test
    void indexPageAnswersGet() throws Exception {
        // The page must embed the ws URL built from the same host and port the test used.
        assertTrue(get("/ws-test").contains("new WebSocket('ws://" + url + "/websocket')"));
    }

    /** Reads the next inbound buffer as text and releases it. */
    static String text(EmbeddedChannel ch) {
        ByteBuf b = ch.readInbound();
        try {
            return b.toString(CharsetUtil.UTF_8);
        } finally {
            b.release();
        }
    }

    @Test
    void flexDecoderPassesMessagesOnceAndTurnsPolicyRequestToText() {
        EmbeddedChannel ch = new EmbeddedChannel(new FlexDecoder(CharsetUtil.UTF_8));
        // Three inputs: a String, a plain request start, and a policy-file request ending in a NUL
        // byte.
        ch.writeInbound("x", Unpooled.copiedBuffer("GET /", CharsetUtil.UTF_8),
                Unpooled.copiedBuffer("<policy-file-request/>\0", CharsetUtil.UTF_8));
        assertEquals("x", ch.readInbound());
        assertEquals("GET /", text(ch));
        // The policy request comes out as a String without its trailing NUL, while the other two
        // inputs pass through as they came.
        assertEquals("<policy-file-request/>", ch.readInbound());
        assertNull(ch.readInbound());
    }

    @Test
    void unifierWaitsForFramesTakesDecodersInTurnThenPassesBytes() {
        FrameDecoderUnifier unifier = new FrameDecoderUnifier((decoder, frame) -> {});
        unifier.addLast(new LineBasedFrameDecoder(80), frame -> true);
        unifier.addLast(new FixedLengthFrameDecoder(2), frame -> true);
        EmbeddedChannel ch = new EmbeddedChannel(unifier);
        // A lone a holds no complete line, so nothing is emitted until the newline arrives in the
        // next write.
        ch.writeInbound(Unpooled.copiedBuffer("a", CharsetUtil.UTF_8));
        ch.writeInbound(Unpooled.copiedBuffer("b\ncdef", CharsetUtil.UTF_8));
        // ab comes from the line decoder, which drops the newline, cd from the two-byte decoder,
        // and ef is the rest of the bytes.
        for (String frame : List.of("ab", "cd", "ef")) {
            assertEquals(frame, text(ch));
        }
        assertNull(ch.readInbound());
    }

    /**
     * Ordered just before the shutdown test, after all unordered tests, because it restarts the
     * service with TLS.
     */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void keystoreAddsTlsBesidePlain(@TempDir Path dir) throws Exception {
        String ks = dir.resolve("ks.p12").toString();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=t", "-ext", "SAN=ip:127.0.0.1", "-keystore", ks, "-storepass", "secret").start().waitFor());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // The client trusts the keystore's own self-signed certificate, so no certificate
        // authority is needed.
        tmf.init(KeyStore.getInstance(new File(ks), "secret".toCharArray()));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        svc.setSslKeystoreFilepath(ks);
        svc.setSslKeystorePassword("secret");
        restart();
        try {
            assertTrue(HttpClient.newBuilder().sslContext(tls).build().send(HttpRequest.newBuilder(URI.create("https://" + url
                    + "/ws-test")).build(), HttpResponse.BodyHandlers.ofString()).body().contains("new WebSocket("));
            // Plain HTTP on the same port must still answer while TLS is enabled.
            assertTrue(get("/ws-test").contains("new WebSocket("));
        } finally {
            // Clearing the keystore path and restarting puts the service back on plain HTTP even
            // if an assertion failed.
            svc.setSslKeystoreFilepath(null);
            restart();
        }
    }

    /**
     * Runs last because shutting the framework down stops the service that the other tests use.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void serviceStopsWithFramework() throws Exception {
        assertEquals(2, svc.getState());
        TestApp.start().shutdown();
        assertEquals(0, svc.getState());
        assertThrows(Exception.class, () -> get("/ws-test"));
        // The application is started again after the shutdown.
        TestApp.start();
    }
}
