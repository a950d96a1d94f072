/*
 * Tests FrameworkEventManagerImpl. A listener lists the event names it wants as a comma-separated
 * scope string, and it gets only raised events whose name is in that list. existEventListener
 * reports whether any registered listener still covers a name.
 */
package fenlevex.service.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FrameworkEventManagerImplTest {

    static class Listener implements FrameworkEventListener {
        final String scopes;
        final List<String> got = new ArrayList<String>();
        Listener(String scopes) { this.scopes = scopes; }
        public String getEventScopes() { return scopes; }
        /**
         * Records each event name it gets, in order.
         */
        public void raiseEvent(String eventName, EventObject eventSource) { got.add(eventName); }
    }

    @Test
    void deliversByScopeAndTracksListeners() {
        FrameworkEventManagerImpl em = new FrameworkEventManagerImpl();
        Listener log = new Listener("cf.log");
        // The space after the comma does not stop cf.log from matching.
        Listener both = new Listener("cf:serverStart, cf.log");
        em.registFrameworkEventListener(log);
        em.registFrameworkEventListener(both);
        em.raiseEvent("cf:serverStart", null);
        em.raiseEvent("cf.log", new EventObject());
        // No listener covers this name, so nobody records it.
        em.raiseEvent("cf:periodicTrigger", null);
        assertEquals(List.of("cf.log"), log.got);
        assertEquals(List.of("cf:serverStart", "cf.log"), both.got);
        assertFalse(em.existEventListener("cf:periodicTrigger"));

        em.unregistFrameworkEventListener(log);
        // cf.log is still covered by the second listener, so only removing that one as well makes
        // the check false.
        assertTrue(em.existEventListener("cf.log"));
        em.unregistFrameworkEventListener(both);
        assertFalse(em.existEventListener("cf.log"));
    }
}
