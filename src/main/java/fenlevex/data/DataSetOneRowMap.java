/*
 * Presents one row, index seq, of a DataSet as a Map. Until the map is iterated or modified, get
 * and size read straight from ds. After that, they use a private copy, so later changes to ds no
 * longer show and put or remove never reach ds. containsKey, containsValue and isEmpty always ask
 * ds, even once the copy differs from it.
 */
package fenlevex.data;

import fenlevex.data.schema.Block;
import fenlevex.util.CollectionFactory;
import fenlevex.util.JSONUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DataSetOneRowMap implements Map, Serializable {

	public DataSetOneRowMap(DataSet ds, int seq, Block schemaBlock) {
		this.ds = ds;
		this.seq = seq;
		this.schemaBlock = schemaBlock;
	}

	public DataSetOneRowMap(DataSet ds, int seq) {
		this(ds, seq, null);
	}

	public void clear() {
	}

	public boolean containsKey(Object key) {
		return ds.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return ds.containsValue(value);
	}

	// copy of this row, built lazily once the map is iterated or modified
	private Map baseHashMap = null;

	/**
	 * Copies every key of ds with its value at row seq. A key whose lookup at seq throws
	 * ArrayIndexOutOfBoundsException is left out, so the copy can hold fewer keys than ds.
	 */
	private void setBaseMap() {
		baseHashMap = CollectionFactory.getDefaultMap();

		Set s = ds.keySet();
		Iterator i = s.iterator();
		while (i.hasNext()) {
			Object k = i.next();
			try {
				baseHashMap.put(k, ds.get(k, seq));
			} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			}
		}
	}

	public Set entrySet() {
		initBaseMap();
		return baseHashMap.entrySet();
	}

	public Object get(Object key) {
		// Once the copy exists, only it is consulted, so a removed key returns null here even
		// though ds still holds it.
		if (baseHashMap != null) {
			return baseHashMap.get(key);
		}
		return ds.get(key, seq);
	}

	public boolean isEmpty() {
		return ds.isEmpty();
	}

	public Set keySet() {
		initBaseMap();
		return baseHashMap.keySet();
	}

	private void initBaseMap() {
		if (baseHashMap == null)
			setBaseMap();
	}

	/**
	 * The copy is built first so the row's existing values stay beside the new entry; ds itself is
	 * never written.
	 */
	public Object put(Object key, Object value) {
		initBaseMap();
		return baseHashMap.put(key, value);
	}

	public void putAll(Map t) {
		initBaseMap();
		baseHashMap.putAll(t);
	}

	public Object remove(Object key) {
		initBaseMap();
		return baseHashMap.remove(key);
	}

	public int size() {
		// Example: if ds.size() is 3 and one key's lookup at seq throws, this returns 3 before the
		// copy is built and 2 after keySet() builds it.
		if (baseHashMap != null) {
			return baseHashMap.size();
		}
		return ds.size();
	}

	public Collection values() {
		initBaseMap();
		return baseHashMap.values();
	}

	public DataSet toDataSet() {
		DataSet returnDs = new DataSet();

		// Keys and values come from the copy, so put and remove are reflected here.
		Iterator iter = keySet().iterator();
		while (iter.hasNext()) {
			// Keys are cast to String, so a non-string key added through put makes this throw
			// ClassCastException.
			String key = (String) iter.next();
			returnDs.add(key, get(key));
		}

		return returnDs;
	}

	/**
	 * Keys a and b with values 1 and 2 print as {a=[1],b=[2]}, in the copy's iteration order.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("{");
		Iterator iter = keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			buf.append(key).append("=");
			buf.append("[");
			buf.append(get(key));
			buf.append("]");
			if (iter.hasNext()) {
				buf.append(",");
			}
		}
		buf.append("}");
		return buf.toString();
	}

	public String toJSON() {
		StringWriter writer = new StringWriter();
		// StringWriter writes do not throw IOException, so the empty catch exists only to satisfy
		// the checked signature.
		try {
			toJSON(writer);
		} catch (IOException e) {
		}
		return writer.toString();
	}

	public void toJSON(Writer writer) throws IOException {
		boolean isFirst = true;
		// Like toString, this emits values from the copy, so put and remove are reflected here.
		Iterator iter = this.entrySet().iterator();
		writer.write("{");
		while (iter.hasNext()) {
			// A comma goes before every entry except the first, giving {k1:v1,k2:v2} in shape, or
			// {} for an empty row.
			if (!isFirst) {
				writer.write(",");
			} else {
				isFirst = false;
			}
			Map.Entry entry = (Map.Entry)iter.next();
			String key = (String)entry.getKey();
			writer.write(JSONUtil.getKeyText(key));
			writer.write(":");
			writer.write(JSONUtil.getJSONText(entry.getValue()));
		}
		writer.write("}");
	}

	private static final long serialVersionUID = 3869162927710265911L;

	private DataSet ds;
	private int seq;
	private Block schemaBlock;
}
