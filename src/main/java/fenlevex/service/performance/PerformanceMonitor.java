package fenlevex.service.performance;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Executions per second by name ("bld", "webpage"); a name nothing records has no monitor.
 */
public class PerformanceMonitor {

    /**
     * One monitor per name, shared by all threads.
     */
    private static final Map<String, PerformanceMonitor> monitorMap = new ConcurrentHashMap<String, PerformanceMonitor>();

    private final long startTime = System.currentTimeMillis();
    private long total;
    /**
     * Epoch seconds; the second currently being counted.
     */
    private long second = startTime / 1000;
    private int secondCount;
    private int lastSecondCount;
    private int maxCount;

    /** null when nothing records under the name. */
    public static PerformanceMonitor getInstance(String name) {
        return monitorMap.get(name);
    }

    /** Counts one execution under the name. */
    public static void count(String name) {
        // computeIfAbsent makes exactly one monitor per name, even when threads race.
        monitorMap.computeIfAbsent(name, k -> new PerformanceMonitor()).count();
    }

    /**
     * Synchronized per monitor, so counts under one name never block another name.
     */
    private synchronized void count() {
        roll();
        secondCount++;
        total++;
    }

    // Closes the counting second when the clock has moved on.
    private void roll() {
        long now = System.currentTimeMillis() / 1000;
        if (now != second) {
            // maxCount keeps the busiest second closed so far.
            maxCount = Math.max(maxCount, secondCount);
            // A gap of a whole second without counts yields 0. For example, 7 counts in second 100
            // read at 101 give 7; read at 103 they give 0.
            lastSecondCount = (now == second + 1) ? secondCount : 0;
            second = now;
            secondCount = 0;
        }
    }

    /** Executions in the last whole second. */
    public synchronized double getCurrentTPS() {
        roll();
        return lastSecondCount;
    }

    public synchronized double getMaxTPS() {
        roll();
        // The open second counts too, so a burst shows before its second closes.
        return Math.max(maxCount, secondCount);
    }

    /** Executions per second since the first one. */
    public synchronized double getAvgTPS() {
        // Divides by at least one second: 50 executions in the first 200 ms give 50.0, not 250.0.
        return total * 1000.0 / Math.max(1000, System.currentTimeMillis() - startTime);
    }
}
