/*
 * Drives the file BLDs over two sample files written into the work folder's file directory before
 * any test runs. One is a CSV with a header line; the other is a fixed-width file with a
 * three-digit ID, a ten-character NAME and a six-digit AMOUNT. Read tests check row offsets, typed
 * fields and the dbms.max_row cap, and write tests check text and fixed-width output and a
 * non-UTF-8 encoding read back. One test subclasses SmartFileProcessor directly to see the rows
 * handed to its hook, and per-call settings travel as DataSet properties.
 */
package corelogic.adapter.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

import corelogic.spi.management.BLContextFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipped file BLDs, run by name; the file adapter's folder is the work folder's file/. */
class FileAdapterTest {
    static File dir = new File(TestApp.WORK_HOME, "file");

    @BeforeAll
    static void start() throws Exception {
        TestApp.start();
        dir.mkdirs();
        Files.writeString(new File(dir, "sample.csv").toPath(), "ID,NAME,AMOUNT\n1,Kim,100\n2,Lee,200\n3,Park,300\n");
        Files.writeString(new File(dir, "sample.dat").toPath(), "001Kim       000100\n002Lee       000200\n003Park      000300\n");
    }

    /**
     * Turns name/value pairs into input properties; an odd-length list throws
     * ArrayIndexOutOfBoundsException when it reaches the last name.
     */
    static DataSet run(String bld, String... props) {
        DataSet in = new DataSet();
        for (int i = 0; i < props.length; i += 2) {
            in.setProperty(props[i], props[i + 1]);
        }
        return new InteractionBean().execute(bld, in);
    }

    @Test
    void readsDelimitedRowsFromStartRow() {
        DataSet out = run("file/read-delimited");
        assertEquals(3, out.getCount("NAME"));
        assertEquals("Kim", out.getText("NAME", 0));
        assertEquals("300", out.getText("AMOUNT", 2));
        out = run("file/read-delimited", "start-row", "2", "select-rownum", "1");
        assertEquals(1, out.getCount("NAME"));
        assertEquals("Lee", out.getText("NAME", 0));
    }

    @Test
    void readsFixedLengthRowsByFieldType() {
        DataSet out = run("file/read-fixed");
        assertEquals(3, out.getCount("ID"));
        // Fixed-width fields come back typed: ID as Integer and AMOUNT as Long, while NAME keeps
        // its padding to ten characters.
        assertEquals(Integer.valueOf(2), out.get("ID", 1));
        assertEquals(Long.valueOf(300), out.get("AMOUNT", 2));
        assertEquals("Park      ", out.get("NAME", 2));
        out = run("file/read-fixed", "start-row", "1", "select-rownum", "1");
        assertEquals(1, out.getCount("ID"));
        assertEquals("Lee       ", out.get("NAME", 0));
    }

    @Test
    void writesInputRowsInEachMode() throws Exception {
        DataSet in = new DataSet();
        in.add("ID", 1); in.add("NAME", "Kim"); in.add("AMOUNT", 100L);
        in.add("ID", 2); in.add("NAME", "Lee"); in.add("AMOUNT", 200L);
        // deleteBeforeWrite removes any earlier file, so the expected text holds only this call's
        // two rows.
        in.setProperty("deleteBeforeWrite", "true");
        in.setProperty("fileName", "written-text.txt");
        new InteractionBean().execute("file/write", in);
        // Text mode writes comma-separated values with no header line.
        assertEquals("1,Kim,100\n2,Lee,200\n", read("written-text.txt"));
        in.setProperty("fileName", "written-length.txt");
        // Length mode pads each value: ID 1 becomes 001, NAME is space-filled to ten characters
        // and AMOUNT 100 becomes 000100.
        in.setProperty("mode", "length");
        new InteractionBean().execute("file/write", in);
        assertEquals("001Kim       000100\n002Lee       000200\n", read("written-length.txt"));
    }

    @Test
    void maxRowLimitsRowsInEachMode() throws Exception {
        StringBuilder rows = new StringBuilder();
        // Writes twelve fixed-width rows; for example, i = 3 gives 003Row followed by seven spaces
        // and then 000003.
        for (int i = 1; i <= 12; i++) rows.append(String.format("%03dRow       %06d\n", i, i));
        Files.writeString(new File(dir, "rows.dat").toPath(), rows);
        // max_row caps the read below the file's row count: 10 of 12 rows here, and 2 of the CSV's
        // 3 rows below.
        assertEquals(10, run("file/read-fixed", "fileName", "rows.dat", "dbms.max_row", "10").getCount("ID"));
        assertEquals(2, run("file/read-delimited", "dbms.max_row", "2").getCount("ID"));
    }

    @Test
    void writesInFileEncodingAndReadsBack() {
        for (String mode : new String[] {"text", "length"}) {
            DataSet in = new DataSet();
            in.add("ID", 1); in.add("NAME", "M\u00fcller"); in.add("AMOUNT", 100L);
            in.setProperty("deleteBeforeWrite", "true");
            in.setProperty("fileName", "latin1.txt");
            in.setProperty("fileEncoding", "ISO-8859-1");
            in.setProperty("mode", mode);
            new InteractionBean().execute("file/write", in);
            DataSet out = run(mode.equals("text") ? "file/read-delimited" : "file/read-fixed",
                    "fileName", "latin1.txt", "start-row", "0", "fileEncoding", "ISO-8859-1");
            // The umlaut must survive a round trip through ISO-8859-1; trim removes the
            // fixed-width padding in length mode.
            assertEquals("M\u00fcller", out.getText("NAME").trim());
        }
    }

    @Test
    void subclassGetsEachRowOnceWhole() throws Exception {
        List<DataSet> rows = new ArrayList<>();
        SmartFileProcessor p = new SmartFileProcessor() {
            @Override
            protected void readOneRowDataSet(int seq, DataSet row, DataSet output) {
                rows.add(row);
            }
        };
        // The processor is built outside any BLD, so it needs its own root directory, and the
        // read-fixed schema is set on the input by hand.
        AdapterProperties props = new AdapterProperties();
        props.setRootDirectory(dir.getPath() + "/");
        p.setAdapterProperties(props);
        DataSet in = new DataSet();
        in.setIOSchema(BLContextFactory.getInstance().getIOSchema("file/read-fixed"), 0);
        in.setProperty("fileName", "sample.dat");
        p.execute(in, new DataSet());
        assertEquals(3, rows.size());
        // The hook runs once per line, and its row for the second line holds in NAME everything
        // after the ID, name and amount text together.
        assertEquals("Lee       000200", rows.get(1).getText("NAME"));
    }

    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void missingFileOrBldFailsNamingIt() {
        ResourceException e = assertThrows(ResourceException.class, () -> run("file/read-delimited", "fileName", "nofile.csv"));
        // The message is passed to assertTrue so that a failure shows what the exception actually
        // said.
        assertTrue(e.getMessage().contains("nofile.csv"), e.getMessage());
        e = assertThrows(ResourceException.class, () -> run("file/no-such-bld"));
        assertTrue(e.getMessage().contains("file/no-such-bld"), e.getMessage());
    }
}
