package fenlevex.pool.cache;

import java.io.Serializable;

/**
 * A cached value with the time it was made: it expires expireTime ms later (never when expireTime is 0 or less).
 */
public class CacheObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Object object;
    private final long expireTime;
    /**
     * Expiry counts from when the object was made, not from its last read.
     */
    private final long createTime = System.currentTimeMillis();
    private int hitCount;

    public CacheObject(Object obj, long expireTime) {
        this.object = obj;
        this.expireTime = expireTime;
    }

    public boolean isExpired() {
        // With expireTime 5000 and made at t, the object is expired from t + 5000 on (>=).
        return expireTime > 0 && System.currentTimeMillis() - createTime >= expireTime;
    }

    /** The value; each call counts a hit. */
    public Object getObject() {
        // Only getObject counts a hit; isExpired checks are not counted.
        hitCount++;
        return object;
    }

    public int getHitCount() {
        return hitCount;
    }
}
