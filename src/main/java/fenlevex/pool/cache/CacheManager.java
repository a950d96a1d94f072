package fenlevex.pool.cache;

/**
 * A cache of BLD results, keyed by the request.
 */
public interface CacheManager {

    /** The cached value, or null when missing or expired. */
    Object call(Object key);

    /**
     * Stores value under key, replacing what an equal key held.
     */
    void insert(Object key, Object value);

    /**
     * Empties the cache; CacheManagerFactory calls this on every new manager.
     */
    void reset();
}
