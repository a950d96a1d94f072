package fenlevex.pool.cache;

import fenlevex.data.DataSet;
import fenlevex.data.schema.Processor;

import java.util.concurrent.atomic.AtomicInteger;

/** A BLD processor that puts its run number into RUN. */
public class CountProcessor extends Processor {
    /**
     * Static, so every real execution in any test gets a distinct number.
     */
    static final AtomicInteger runs = new AtomicInteger();

    @Override
    protected void executeAll(DataSet input, DataSet output) throws Exception {
        output.put("RUN", String.valueOf(runs.incrementAndGet()));
    }
}
