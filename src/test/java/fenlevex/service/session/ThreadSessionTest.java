/*
 * Tests that ThreadSession attributes belong to the calling thread. Every getInstance call on one
 * thread sees the same attributes, and another thread does not see them.
 */
package fenlevex.service.session;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ThreadSessionTest {

    @Test
    void instancesShareOneMapPerThread() throws Exception {
        ThreadSession.getInstance().setAttribute("k", "v");
        Object[] other = new Object[1];
        Thread t = new Thread(() -> other[0] = ThreadSession.getInstance().getAttribute("k"));
        t.start();
        t.join();
        assertEquals("v", ThreadSession.getInstance().getAttribute("k"));
        // The attribute set on the test thread is null when read from the new thread.
        assertNull(other[0]);
        // The attribute is removed so later tests on this thread do not see it.
        ThreadSession.getInstance().removeAttribute("k");
    }
}
