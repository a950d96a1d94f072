package fenlevex.pool;

/**
 * A job run by a SelectorPool. runSelectJob returns N &gt; 0 to run again after N ms, or a value
 * &lt;= 0 to end.
 */
public interface Selector {

    /**
     * An InterruptedException ends the job quietly; any other throwable is logged to warn and also
     * ends it.
     */
    long runSelectJob() throws InterruptedException;
}
