/*
 * Points the application at a separate BLD root holding copies of two test-resource BLDs and two
 * shipped java BLDs, and puts the shipped root back afterwards. Tests run a BLD bound to
 * UpperProcessor, recompile a Java script after its BLD file changes, and fill a child-BLD field
 * for each row. They also run a JavaScript BLD twice and add a script to a copy of the delimited
 * file BLD to check that it sees the rows already read.
 */
package corelogic.adapter.java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fenlevex.CoreApplication;
import fenlevex.TestApp;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** java-adapter BLDs: a user processor class, a Java script, a child BLD field. Their BLD root is target/test-bld. */
class JavaAdapterTest {
    static File root = new File("target/test-bld");
    static File script = new File(root, "test/script.xml");
    static String shippedRoot;

    @BeforeAll
    static void start() throws Exception {
        CoreApplication app = TestApp.start();
        // Read before the root is switched, since the shipped hello BLDs are copied from it.
        shippedRoot = app.getAttributeText(CoreApplication.BLD_ROOT_DIRECTORY);
        script.getParentFile().mkdirs();
        for (String name : new String[] {"user", "parent"}) {
            Files.copy(new File("src/test/resources/bld/test/" + name + ".xml").toPath(), new File(root, "test/" + name + ".xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // hello.xml is copied as test/script so the test can edit it without touching the shipped
        // BLD.
        Files.copy(new File(shippedRoot, "java/hello.xml").toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File(shippedRoot, "java/hello-js.xml").toPath(), new File(root, "test/hello-js.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        app.setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, root.getAbsolutePath());
    }

    @AfterAll
    static void restore() {
        TestApp.start().setAttribute(CoreApplication.BLD_ROOT_DIRECTORY, shippedRoot);
    }

    @Test
    void runsUserProcessorClass() {
        DataSet in = new DataSet();
        in.add("NAME", "kim");
        in.add("NAME", "lee");
        in.put("SUFFIX", "?");
        DataSet out = new InteractionBean().execute("test/user", in);
        // Each NAME row is upper-cased and given the single SUFFIX value, so two rows give two
        // results ending in a question mark.
        assertEquals("KIM?", out.getText("NAME", 0));
        assertEquals("LEE?", out.getText("NAME", 1));
    }

    @Test
    void compilesScriptAgainWhenBldChanges() throws Exception {
        DataSet in = new DataSet();
        in.put("NAME", "Kim");
        assertEquals("Hello Kim", new InteractionBean().execute("test/script", in).getText("MESSAGE"));
        // Setting the time two seconds past the old one makes the change visible even on file
        // systems with coarse timestamps, so the next run sees a newer BLD and recompiles it.
        long time = script.lastModified();
        Files.writeString(script.toPath(), Files.readString(script.toPath()).replace("\"Hello \"", "\"Bye \""));
        script.setLastModified(time + 2000);
        assertEquals("Bye Kim", new InteractionBean().execute("test/script", in).getText("MESSAGE"));
    }

    @Test
    void childBldFieldFillsEachRow() throws Exception {
        File dir = new File(TestApp.WORK_HOME, "file");
        dir.mkdirs();
        // Two rows with no header. Each UPPER cell is a child DataSet whose NAME comes back
        // upper-cased with an exclamation mark.
        Files.writeString(new File(dir, "parent.csv").toPath(), "1,kim\n2,lee\n");
        DataSet out = new InteractionBean().execute("test/parent", new DataSet());
        assertEquals("KIM!", ((DataSet) out.get("UPPER", 0)).getText("NAME"));
        assertEquals("LEE!", ((DataSet) out.get("UPPER", 1)).getText("NAME"));
    }

    @Test
    void defaultProcessorRunsTheJavaScript() {
        // Two runs with different names check that the script uses each call's own input.
        for (String name : new String[] {"Kim", "Lee"}) {
            DataSet in = new DataSet();
            in.put("NAME", name);
            assertEquals("Hello " + name, new InteractionBean().execute("test/hello-js", in).getText("MESSAGE"));
        }
    }

    @Test
    void javaScriptRunsAfterTheFileAdapterReadsItsRows() throws Exception {
        File dir = new File(TestApp.WORK_HOME, "file");
        dir.mkdirs();
        Files.writeString(new File(dir, "js.csv").toPath(), "ID,NAME,AMOUNT\n1,Kim,100\n2,Lee,250\n");
        String bld = Files.readString(new File(shippedRoot, "file/read-delimited.xml").toPath());
        // Sums AMOUNT over the rows the file adapter has already put into output: 100 + 250 gives
        // a TOTAL of 350.
        String sum = "var t = 0; for (var i = 0; i < output.getCount('AMOUNT'); i++) t += output.getLong('AMOUNT', i); output.put('TOTAL', t);";
        // The script element is inserted right after the opening processor-info tag of the copied
        // file BLD.
        Files.writeString(new File(root, "test/js-sum.xml").toPath(), bld.replace("<processor-info type=\"file\">", "<processor-info type=\"file\"><script language=\"javascript\"><![CDATA[" + sum + "]]></script>"));
        // This script stops mid-expression, so compiling it fails.
        Files.writeString(new File(root, "test/js-bad.xml").toPath(), bld.replace("<processor-info type=\"file\">", "<processor-info type=\"file\"><script language=\"javascript\">output.put('TOTAL', </script>"));
        DataSet in = new DataSet();
        in.setProperty("fileName", "js.csv");
        DataSet out = new InteractionBean().execute("test/js-sum", in);
        assertEquals(2, out.getCount("NAME"));
        assertEquals("Lee", out.getText("NAME", 1));
        assertEquals(350L, out.getLong("TOTAL"));
        ResourceException e = assertThrows(ResourceException.class, () -> new InteractionBean().execute("test/js-bad", in));
        // The failure arrives as a ResourceException whose message carries the script engine's
        // exception name and its parse message.
        assertTrue(e.getMessage().contains("ScriptException") && e.getMessage().contains("Expected an operand"), e.getMessage());
    }
}
