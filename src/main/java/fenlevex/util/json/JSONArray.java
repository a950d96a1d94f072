package fenlevex.util.json;

import java.util.ArrayList;

/**
 * A JSON array. JSONUtil writes it as JSON text (it is a List).
 */
public class JSONArray extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    /** Appends the value. */
    public JSONArray put(Object value) {
        // Returns this so calls chain, e.g. new JSONArray().put(1).put(2).
        add(value);
        return this;
    }

    public int length() {
        return size();
    }

    /** Throws ClassCastException when the element is not an object. */
    public JSONObject getJSONObject(int index) {
        return (JSONObject) get(index);
    }
}
