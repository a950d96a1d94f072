package fenlevex.data.schema;

import fenlevex.data.DataSet;

import java.util.Map;

/**
 * Gathers identical requests to one BLD: the first caller produces the result, callers arriving
 * while it runs wait for it. A producer that fails publishes nothing, so waiters give up after
 * WAIT_MILLIS and run the BLD themselves.
 */
public class DataSetBroker {
    private static final long WAIT_MILLIS = 60000;
    private final Map<String, DataSetBroker> brokers;
    private final String key;
    private boolean started;
    private DataSet result;

    DataSetBroker(Map<String, DataSetBroker> brokers, String key) {
        this.brokers = brokers;
        this.key = key;
    }

    /** The result of the request in progress, or null when the caller is to produce it. */
    public synchronized DataSet getResultDataSet() {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (started && result == null) {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                break;
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return result == null ? null : (DataSet) result.clone();
    }

    public synchronized void setDataProcessStartFlag() {
        started = true;
    }

    /** Hands the result to the waiting callers; a later request starts afresh. */
    public synchronized void setResultDataSet(DataSet out) {
        result = out;
        synchronized (brokers) {
            brokers.remove(key, this);
        }
        notifyAll();
    }
}
