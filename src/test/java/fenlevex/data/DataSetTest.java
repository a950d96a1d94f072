/*
 * Tests DataSet, which keeps a column of string values per key plus separate properties, and
 * DataSetOneRowMap, a view of one row. The cases cover index access and number conversion, cloning
 * and Java serialization, JSON output and parsing it back, deep search in nested parsed JSON, and
 * reading and writing through the row view.
 */
package fenlevex.data;

import static org.junit.jupiter.api.Assertions.*;

import fenlevex.util.json.JSONParser;

import java.io.*;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DataSetTest {

    /**
     * "name" holds a and b, "n" holds one value with spaces around it, and the property k is v.
     */
    private DataSet sample() {
        DataSet ds = new DataSet();
        ds.add("name", "a");
        ds.add("name", "b");
        ds.put("n", " 42 ");
        ds.setProperty("k", "v");
        return ds;
    }

    @Test
    void keysHoldColumnsOfValues() {
        DataSet ds = sample();
        // put without an index replaces index 0, so " 42 " becomes "7"; put with index 1 adds a
        // second value, so "n" holds 7 and 9 and the largest column size is 2.
        ds.put("n", "7");
        ds.put("n", "9", 1);
        assertEquals(2, ds.getCount("name"));
        assertEquals("b", ds.get("name", 1));
        assertEquals(7, ds.getInt("n"));
        assertEquals(9L, ds.getLong("n", 1));
        assertEquals(0, ds.getInt("missing"));
        assertEquals(2, ds.getMaxDataSize());
        // get past the end of a column throws, while getText gives null for both a missing index
        // and a missing key.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> ds.get("name", 2));
        assertNull(ds.getText("name", 2));
        assertNull(ds.getText("missing"));
        // After fixNull a missing key reads as "".
        ds.fixNull();
        assertEquals("", ds.getText("missing"));
    }

    @Test
    void cloneAndSerializationCopyTheContent() throws Exception {
        DataSet ds = sample();
        // Changes to the clone's column and property leave the original as it was, so clone copies
        // both.
        DataSet copy = (DataSet) ds.clone();
        copy.add("name", "c");
        copy.setProperty("k", "w");
        assertEquals(2, ds.getCount("name"));
        assertEquals("v", ds.getProperty("k"));

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(ds);
        }
        DataSet read = (DataSet) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
        assertEquals(ds.toString(), read.toString());
        // " 42 " reads as 42, so the spaces around the number are ignored.
        assertEquals(42, read.getInt("n"));
        assertEquals("v", read.getProperty("k"));
    }

    @Test
    void jsonTextAndParsing() throws Exception {
        DataSet ds = sample();
        assertEquals("{\"name\":[\"a\",\"b\"],\"n\":[\" 42 \"]}", ds.toJSON());
        StringWriter w = new StringWriter();
        // With false as the third argument, a column with one value is written as a plain value
        // instead of an array, as "n" shows.
        ds.toJSON(w, null, false);
        assertEquals("{\"name\":[\"a\",\"b\"],\"n\":\" 42 \"}", w.toString());

        // Parsing the flat form back gives the same toString, so a plain value is read as a
        // one-value column.
        DataSet flat = new JSONParser().parse(new StringReader(w.toString()), new DataSet());
        assertEquals(ds.toString(), flat.toString());

        DataSet tree = new JSONParser().parse(new StringReader("{\"head\":{\"id\":\"7\"},\"list\":[{\"x\":1},{\"x\":2}]}"));
        // Keys inside nested objects stay hidden until setDeepSearch(true); then "id" under head
        // and both "x" values in the list are found.
        assertNull(tree.get("id"));
        tree.setDeepSearch(true);
        assertEquals("7", tree.getText("id"));
        assertEquals(2, tree.getCount("x"));
        assertEquals(2, tree.getInt("x", 1));
    }

    @Test
    void oneRowMapShowsARow() {
        DataSet ds = sample();
        // Row 1 shows index 1 of each column. "n" has one value only, so it is left out of the
        // keys.
        DataSetOneRowMap row = new DataSetOneRowMap(ds, 1);
        assertEquals("b", row.get("name"));
        assertEquals(Set.of("name"), row.keySet());
        assertEquals("{\"name\":\"b\"}", row.toJSON());
        assertEquals("{name=[b]}", row.toString());
        assertEquals("{name=[b]}", row.toDataSet().toString());
        // Writing through the row sets index 1, and the new key "x" then shows up in toDataSet and
        // toString.
        row.put("name", "c");
        row.put("x", "d");
        assertEquals("c", row.toDataSet().getText("name"));
        assertEquals("d", row.toDataSet().getText("x"));
        assertTrue(row.toString().contains("x=[d]"), row.toString());
    }
}
