/*
 * Tests ServiceManager's start and stop order. Core services start first, then business-logic
 * services, then the rest, keeping their given order within each kind. Stopping runs in reverse
 * over services that are still running. Each Svc records its start and stop calls in a shared list
 * and sets its status; the daemon service's stop throws.
 */
package fenlevex.service;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceManagerTest {

    /**
     * A static list shared by all services, so the test can check the order of calls across them.
     */
    static final List<String> calls = new ArrayList<String>();

    static class Svc extends AbstractService {
        Svc(String name) { setName(name); }
        /**
         * Status 2 reads as RUNNING and 0 as STOPPED in the assertions below.
         */
        public void start() { calls.add("start " + getName()); status = 2; }
        public void stop() throws Exception {
            calls.add("stop " + getName());
            // Only the daemon fails to stop; its status stays unchanged when it throws.
            if (getName().equals("daemon")) throw new Exception("stop fails");
            status = 0;
        }
    }

    /**
     * Core and Logic only add the marker interface that decides when each service starts.
     */
    static class Core extends Svc implements CoreService { Core(String n) { super(n); } }

    static class Logic extends Svc implements BusinessLogicService { Logic(String n) { super(n); } }

    @Test
    void startsCoreThenLogicThenOthersAndStopsRunningOnesInReverse() throws Exception {
        Svc daemon = new Svc("daemon");
        Svc logic = new Logic("logic");
        Svc core = new Core("core");
        Svc core2 = new Core("core2");
        ServiceManager sm = new ServiceManager();
        sm.setServices(List.of(daemon, logic, core, core2));
        sm.startService(null);
        // core and core2 keep their given order, ahead of logic and then daemon.
        assertEquals(List.of(core, core2, logic, daemon), List.of(sm.getServiceArray()));
        assertEquals(List.of("start core", "start core2", "start logic", "start daemon"), calls);
        assertEquals("RUNNING", core.getStatusText());

        // core2 is stopped by hand so stopService finds it already stopped.
        core2.stop();
        calls.clear();
        sm.stopService(null);
        // core2 is already stopped; the failing daemon does not keep the others running
        assertEquals(List.of("stop daemon", "stop logic", "stop core"), calls);
        assertEquals("STOPPED", core.getStatusText());
    }
}
