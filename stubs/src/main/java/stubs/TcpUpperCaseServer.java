package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the server the tcp adapter talks to (not part of the program): on 127.0.0.1:PORT it
 * answers each message it reads with the same bytes, a-z turned to A-Z, so the reply keeps the
 * request's framing (field sizes, padding and delimiters).
 * Start: java stubs/src/main/java/stubs/TcpUpperCaseServer.java PORT
 */
public class TcpUpperCaseServer {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("TcpUpperCaseServer on 127.0.0.1:" + server.getLocalPort());
        serve(server);
    }

    /** Serves on a free loopback port in a background thread. */
    public static ServerSocket start() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> serve(server));
        t.setDaemon(true);
        t.start();
        return server;
    }

    static void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket sock = server.accept();
                Thread t = new Thread(() -> answer(sock));
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // closed
            }
        }
    }

    static void answer(Socket sock) {
        try (sock) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            byte[] buf = new byte[8000];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    if (buf[i] >= 'a' && buf[i] <= 'z') {
                        buf[i] -= 'a' - 'A';
                    }
                }
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (Exception e) {
            // connection closed
        }
    }
}
