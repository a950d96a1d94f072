package fenlevex.pool.cache;

import fenlevex.pool.cache.jcs.CacheManagerImpl;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.jcs3.JCS;
import org.apache.commons.jcs3.engine.behavior.ICompositeCacheAttributes;
import org.apache.commons.jcs3.engine.control.CompositeCacheManager;

/**
 * The cache managers by name, and the names of each reset group's managers.
 */
public class CacheManagerFactory {
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final CacheManagerFactory instance = new CacheManagerFactory();
    private Map<String, CacheManager> managerMap = new ConcurrentHashMap<String, CacheManager>();
    private Map<String, Set<String>> groupMap = new ConcurrentHashMap<String, Set<String>>();

    public static CacheManagerFactory getInstance() {
        return instance;
    }

    /**
     * A new manager of the JCS region name (configured by JcsCacheService), registered under its name and
     * in group (when not null). maxnum &gt; 0 limits the region's entries when the region is made;
     * entries expire expireTime ms after they are put (0: never). The region starts empty, so a BLD
     * read again drops what its earlier manager cached.
     */
    public synchronized CacheManager createCacheManager(String name, String group, int maxnum, long expireTime) {
        // Only maxnum > 0 sets a limit; otherwise the region keeps the configured or default size.
        if (maxnum > 0) {
            ICompositeCacheAttributes attr = CompositeCacheManager.getInstance().getDefaultCacheAttributes();
            attr.setMaxObjects(maxnum);
            // The limit takes effect only when this call makes the region; a region that already
            // exists keeps its limit.
            JCS.getInstance(name, attr);
        }
        CacheManagerImpl mgr = new CacheManagerImpl();
        mgr.setInfo(name, maxnum, expireTime);
        // Clears the region, which may still hold entries from an earlier manager of the same
        // name.
        mgr.reset();
        // A manager made again under an existing name replaces the earlier one in the map.
        managerMap.put(name, mgr);
        if (group != null) {
            // Names are kept in a set, so a manager made again joins its group only once. A
            // concurrent set lets getCacheManagers read while managers are added.
            groupMap.computeIfAbsent(group, g -> ConcurrentHashMap.newKeySet()).add(name);
        }
        return mgr;
    }

    /** The names of the group's cache managers, or null for an unknown group. */
    public String[] getCacheManagers(String group) {
        Set<String> names = groupMap.get(group);
        // Returns a new array, so changes to it leave the group unchanged.
        return names == null ? null : names.toArray(new String[0]);
    }

    public CacheManager getCacheManager(String name) {
        // null when no manager was made under the name.
        return managerMap.get(name);
    }
}
