package fenlevex.util.json;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A JSON object: named values in insertion order. JSONUtil writes it as JSON text (it is a Map).
 */
public class JSONObject extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public JSONObject() {
    }

    public boolean has(String key) {
        // True also for a key mapped to null, unlike optString, which gives "" for both cases.
        return containsKey(key);
    }

    /** The value as text, or "" when absent or null. */
    public String optString(String key) {
        Object val = get(key);
        return val == null ? "" : val.toString();
    }

    public int length() {
        return size();
    }

    public Iterator<String> keys() {
        // Keys come in insertion order. Iterator.remove() removes the entry from this object.
        return keySet().iterator();
    }
}
