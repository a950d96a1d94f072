/*
 * Checks that the service.host attribute is a HostLiveChecker and that toString gives the first
 * URL in the list whose port accepts connections, or null when none does.
 */
package fenlevex.util.config;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.TestApp;
import java.net.ServerSocket;
import org.junit.jupiter.api.Test;

class HostLiveCheckerTest {

    @Test
    void answersTheFirstLiveHostOrNull() throws Exception {
        assertInstanceOf(HostLiveChecker.class, TestApp.start().getAttribute("service.host"));

        int dead;
        // Closing the socket leaves a port on which nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            dead = closed.getLocalPort();
        }
        HostLiveChecker checker = new HostLiveChecker();
        try (ServerSocket live = new ServerSocket(0)) {
            checker.setValue("http://127.0.0.1:" + dead + ",http://127.0.0.1:" + live.getLocalPort());
            assertEquals("http://127.0.0.1:" + live.getLocalPort(), checker.toString());
        }
        // With the live socket closed as well, no listed host answers.
        assertNull(checker.toString());
    }
}
