package fenlevex.service.session;

import java.util.HashMap;
import java.util.Map;

/**
 * One map per thread: every instance created on a thread returns that thread's map.
 */
public class ThreadSessionMap {

    /**
     * Static, so every instance on a thread shares that thread's map; nothing here removes it, so
     * a pooled thread keeps its entries until they are cleared.
     */
    private static final ThreadLocal<Map> MAPS = ThreadLocal.withInitial(HashMap::new);

    public Map getMap() {
        return MAPS.get();
    }
}
