package fenlevex.db.jdbc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Size figures of the connection pools by pool name, listed by the healthcheck.
 */
public class ConnectionInfo {

    private static final Map<String, ConnectionInfo> infoMap = new ConcurrentHashMap<String, ConnectionInfo>();

    private String name;
    private int maxSize;
    private int currentSize;
    private int currentUseSize;

    /** Counts a change of the pool's open (size) and checked-out (use) connections; called by CacheConnection. */
    static void count(String name, int maxSize, int size, int use) {
        // computeIfAbsent makes exactly one entry per name, even on a first count from two threads
        // at once; the lock on it keeps concurrent += from being lost.
        ConnectionInfo info = infoMap.computeIfAbsent(name, k -> new ConnectionInfo());
        synchronized (info) {
            info.name = name;
            info.maxSize = maxSize;
            // size and use are changes, not totals: e.g. +1 when a connection opens and -1 when it
            // closes. maxSize takes the latest caller's value.
            info.currentSize += size;
            info.currentUseSize += use;
        }
    }

    public static ConnectionInfo[] getConnectionInfoArray() {
        // A snapshot of the entries; the entries themselves stay live and are read without the
        // lock.
        return infoMap.values().toArray(new ConnectionInfo[0]);
    }

    public String getName() {
        return name;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** Physical connections open, idle and in use. */
    public int getCurrentSize() {
        return currentSize;
    }

    /** Connections checked out. */
    public int getCurrentUseSize() {
        return currentUseSize;
    }
}
