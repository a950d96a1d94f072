package fenlevex.log;

import fenlevex.data.cci.Interaction;
import fenlevex.service.performance.PerformanceMonitor;

/**
 * Times one named section of the current thread; end() writes the elapsed ms to Logger.dummy, and
 * counts the BLD executions (the sections of an Interaction) under "bld" in PerformanceMonitor.
 */
public class SessionTracer {

    private final String name;

    private final boolean bld;

    private long startTime = -1;

    private SessionTracer(Object owner, String name) {
        // Simple class name of the owner, then the section name.
        this.name = owner.getClass().getSimpleName() + " " + name;
        this.bld = owner instanceof Interaction;
    }

    public static SessionTracer getInstance(Object owner, String name) {
        return new SessionTracer(owner, name);
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        // An end without a start, or a second end, writes nothing.
        if (startTime >= 0) {
            Logger.dummy.println("<f:SessionTracer> " + name + " " + (System.currentTimeMillis() - startTime) + "ms");
            startTime = -1;
            // Counted even when Logger.dummy writes nothing.
            if (bld) {
                PerformanceMonitor.count("bld");
            }
        }
    }
}
