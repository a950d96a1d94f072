package fenlevex.service.websocket.impl;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.service.websocket.WebSocketServerService;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebSocketServerServiceTest {
    static WebSocketServerService svc;
    static InternalWebSocketSesionManager manager;
    static String url;
    static HttpClient http = HttpClient.newHttpClient();

    /** Moves the running service to a free loopback port. */
    @BeforeAll
    static void start() throws Exception {
        CoreApplication app = TestApp.start();
        svc = (WebSocketServerService) app.getBean("fenlevex.webSocketServerService");
        manager = (InternalWebSocketSesionManager) app.getBean("fenlevex.webSocketSessionManager");
        svc.stop();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        svc.setListenPort(port);
        svc.start();
        url = "127.0.0.1:" + port;
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(cond.getAsBoolean());
    }

    static boolean hasWsSession() {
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
        waitFor(WebSocketServerServiceTest::hasWsSession);
        ws.sendText("hello", true);
        assertEquals("hello", reply.get(5, TimeUnit.SECONDS));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
        waitFor(() -> !hasWsSession());
    }

    @Test
    void cometLongPollDeliversPostedMessage() throws Exception {
        assertEquals("O", get("/comet?id=1"));
        CompletableFuture<HttpResponse<String>> poll = http.sendAsync(
                HttpRequest.newBuilder(URI.create("http://" + url + "/comet?id=1")).build(),
                HttpResponse.BodyHandlers.ofString());
        Thread.sleep(200);
        HttpResponse<String> post = http.send(HttpRequest.newBuilder(URI.create("http://" + url + "/comet?id=1"))
                .POST(HttpRequest.BodyPublishers.ofString("it's")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(202, post.statusCode());
        assertEquals("z.s('it\\'s');", poll.get(5, TimeUnit.SECONDS).body());
    }

    @Test
    void indexPageAnswersGet() throws Exception {
        assertTrue(get("/ws-test").contains("new WebSocket('ws://" + url + "/websocket')"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void serviceStopsWithFramework() throws Exception {
        assertEquals(2, svc.getState());
        TestApp.start().shutdown();
        assertEquals(0, svc.getState());
        assertThrows(Exception.class, () -> get("/ws-test"));
        TestApp.start();
    }
}
