package fenlevex.data;

import fenlevex.data.schema.Block;
import fenlevex.data.schema.IOSchema;
import fenlevex.util.JSONUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * The data passed in and out of every BLD: ordered keys, each holding a column of values addressed
 * by a row index (seq), plus properties, the IO schema of one side and the reference data set.
 */
public class DataSet implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Object, Vector<Object>> data = new LinkedHashMap<>();
    private Properties properties;
    // the schema is not sent with the data set (LocalInteraction removes it before writing)
    private transient IOSchema ioSchema;
    private int io;
    private transient DataSet referenceDataSet;
    private boolean fixNull;
    // lets reads find keys nested in Map, List and DataSet values (a parsed JSON model)
    private boolean deepSearch;

    public DataSet() {
    }

    private Vector<Object> column(Object key) {
        Vector<Object> col = data.get(key);
        if (col == null) {
            col = new Vector<>();
            data.put(key, col);
        }
        return col;
    }

    /** Appends the value as a new row of the key. */
    public Object add(Object key, Object val) {
        column(key).add(val);
        return val;
    }

    public Object put(Object key, Object val) {
        return put(key, val, 0);
    }

    /** Sets row seq of the key; seq equal to the row count appends. */
    public Object put(Object key, Object val, int seq) {
        Vector<Object> col = column(key);
        if (seq == col.size())
            col.add(val);
        else
            col.set(seq, val);
        return val;
    }

    public Object get(Object key) {
        try {
            return getValue(key, 0);
        } catch (IndexOutOfBoundsException e) {
            return getNullStr();
        }
    }

    /** Throws ArrayIndexOutOfBoundsException when seq is past the end of the key's column. */
    public Object get(Object key, int seq) {
        return getValue(key, seq);
    }

    public Object getValue(Object key, int seq) {
        Vector<Object> col = data.get(key);
        if (col != null)
            return col.get(seq);
        if (deepSearch) {
            List<Object> found = findDeep(key);
            if (!found.isEmpty())
                return found.get(seq);
        }
        return getNullStr();
    }

    public String getText(Object key) {
        return getText(key, 0);
    }

    public String getText(Object key, int seq) {
        try {
            Object val = getValue(key, seq);
            return val == null ? getNullStr() : String.valueOf(val);
        } catch (IndexOutOfBoundsException e) {
            return getNullStr();
        }
    }

    public int getInt(Object key) {
        return getInt(key, 0);
    }

    /** A missing or empty value reads as 0. */
    public int getInt(Object key, int seq) {
        Object val = getNumberValue(key, seq);
        if (val instanceof Number)
            return ((Number) val).intValue();
        return val == null ? 0 : Integer.parseInt((String) val);
    }

    public long getLong(Object key) {
        return getLong(key, 0);
    }

    public long getLong(Object key, int seq) {
        Object val = getNumberValue(key, seq);
        if (val instanceof Number)
            return ((Number) val).longValue();
        return val == null ? 0 : Long.parseLong((String) val);
    }

    private Object getNumberValue(Object key, int seq) {
        Object val;
        try {
            val = getValue(key, seq);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
        if (val instanceof Number || val == null)
            return val;
        String txt = val.toString().trim();
        return txt.length() == 0 ? null : txt;
    }

    public int getCount(Object key) {
        Vector<Object> col = data.get(key);
        if (col != null)
            return col.size();
        return deepSearch ? findDeep(key).size() : 0;
    }

    /** The row count: the longest column. */
    public int getMaxDataSize() {
        int max = 0;
        for (Vector<Object> col : data.values())
            max = Math.max(max, col.size());
        return max;
    }

    public boolean containsKey(Object key) {
        return data.containsKey(key) || (deepSearch && !findDeep(key).isEmpty());
    }

    public boolean containsValue(Object value) {
        for (Vector<Object> col : data.values()) {
            if (col.contains(value))
                return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public int size() {
        return data.size();
    }

    public Set keySet() {
        return data.keySet();
    }

    /** Adds every value of the other data set as new rows of this one. */
    public void append(DataSet other) {
        for (Map.Entry<Object, Vector<Object>> e : other.data.entrySet())
            column(e.getKey()).addAll(e.getValue());
    }

    /** Replaces the content and properties of this data set with copies of the source's. */
    public void copy(DataSet src) {
        data = copyData(src.data);
        properties = src.properties == null ? null : (Properties) src.properties.clone();
        deepSearch = src.deepSearch;
    }

    private static LinkedHashMap<Object, Vector<Object>> copyData(Map<Object, Vector<Object>> src) {
        LinkedHashMap<Object, Vector<Object>> copy = new LinkedHashMap<>();
        for (Map.Entry<Object, Vector<Object>> e : src.entrySet())
            copy.put(e.getKey(), new Vector<>(e.getValue()));
        return copy;
    }

    /** The columns and properties are copied; the values themselves are shared. */
    public Object clone() {
        try {
            DataSet ds = (DataSet) super.clone();
            ds.data = copyData(data);
            if (properties != null)
                ds.properties = (Properties) properties.clone();
            return ds;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Object> findDeep(Object key) {
        List<Object> found = new ArrayList<>();
        for (Vector<Object> col : data.values()) {
            for (Object val : col)
                findDeep(key, val, found);
        }
        return found;
    }

    private static void findDeep(Object key, Object node, List<Object> found) {
        if (node instanceof DataSet) {
            DataSet ds = (DataSet) node;
            if (ds.data.containsKey(key))
                found.addAll(ds.data.get(key));
            else
                found.addAll(ds.findDeep(key));
        } else if (node instanceof Map) {
            Map map = (Map) node;
            if (map.containsKey(key)) {
                Object val = map.get(key);
                if (val instanceof List)
                    found.addAll((List) val);
                else
                    found.add(val);
            } else {
                for (Object val : map.values())
                    findDeep(key, val, found);
            }
        } else if (node instanceof List) {
            for (Object val : (List) node)
                findDeep(key, val, found);
        }
    }

    public String getProperty(String key) {
        return properties == null ? null : properties.getProperty(key);
    }

    public void setProperty(String key, String val) {
        if (properties == null)
            properties = new Properties();
        properties.setProperty(key, val);
    }

    /** Null while no property has been set. */
    public Properties getProperties() {
        return properties;
    }

    /** Adds the given properties; a key set before is replaced by the given one. */
    public void setProperties(Properties props) {
        if (properties == null)
            properties = new Properties();
        properties.putAll(props);
    }

    /** io is 0 for the input side, 1 for the output side of the schema. */
    public void setIOSchema(IOSchema schema, int io) {
        this.ioSchema = schema;
        this.io = io;
    }

    public IOSchema getIOSchema() {
        return ioSchema;
    }

    public void removeIOSchema() {
        this.ioSchema = null;
    }

    /** The blocks of the side set with setIOSchema; none when no schema is set. */
    public Block[] getBlocks() {
        if (ioSchema == null)
            return new Block[0];
        return io == 0 ? ioSchema.getInputBlocks() : ioSchema.getOutputBlocks();
    }

    /** The input data set this output was made from. */
    public void setReferenceDataSet(DataSet ref) {
        this.referenceDataSet = ref;
    }

    /** The value read for missing data: "" while null fixing is on, else null. */
    public String getNullStr() {
        return fixNull ? "" : null;
    }

    public boolean isFixNull() {
        return fixNull;
    }

    public void fixNull() {
        fixNull = true;
    }

    public void unfixNull() {
        fixNull = false;
    }

    public void setDeepSearch(boolean deepSearch) {
        this.deepSearch = deepSearch;
    }

    public String toJSON() {
        StringWriter w = new StringWriter();
        try {
            toJSON(w, null, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    /**
     * Writes the keys as one JSON object. With valueAsArray every column is an array; otherwise a
     * column of one value is written as that value. A null nullText writes null values as null.
     */
    public void toJSON(Writer w, String nullText, boolean valueAsArray) throws IOException {
        String nullTxt = nullText == null ? JSONUtil.NULL : nullText;
        w.write("{");
        Iterator<Map.Entry<Object, Vector<Object>>> i = data.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Object, Vector<Object>> e = i.next();
            w.write(JSONUtil.getKeyText(e.getKey(), false));
            w.write(":");
            Vector<Object> col = e.getValue();
            if (!valueAsArray && col.size() == 1)
                JSONUtil.printJSON(col.get(0), w, nullTxt);
            else
                JSONUtil.printJSON(col, w, nullTxt);
            if (i.hasNext())
                w.write(",");
        }
        w.write("}");
    }

    public String toString() {
        return String.valueOf(data);
    }
}
