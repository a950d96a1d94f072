/*
 * Runs JsCompressor in modes 0, 1 and 2 over one file and over two files and compares each result
 * with the expected text for that mode, then expects a RuntimeException for a script that does not
 * parse.
 */
package coreview.layout.element.compress;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsCompressorTest {

    @Test
    void compressesOneAndSeveralFilesInEachMode(@TempDir Path dir) throws Exception {
        File a = Files.writeString(dir.resolve("a.js"), "function add(first, second) {\n  // sum\n  return first + second;\n}\n").toFile();
        File b = Files.writeString(dir.resolve("b.js"), "throw add(1, 2);\n").toFile();
        // Indexed by mode: mode 0 strips comments and whitespace, mode 1 also shortens the
        // parameter names, and mode 2 keeps nothing of a file that only defines a function.
        String[] one = { "function add(first,second){return first+second};", "function add(a,b){return a+b};", "" };
        // In mode 2 the two files together come down to the call add(1, 2) folded into 3.
        String[] both = { one[0] + "throw add(1,2);", one[1] + "throw add(1,2);", "throw 3;" };
        for (int mode = 0; mode < 3; mode++) {
            JsCompressor c = new JsCompressor(mode);
            assertEquals(one[mode], c.compress(a).trim(), "mode " + mode);
            assertEquals(both[mode], c.compress(new File[] { a, b }).replace("\n", ""), "mode " + mode);
        }
        File bad = Files.writeString(dir.resolve("bad.js"), "function (").toFile();
        assertThrows(RuntimeException.class, () -> new JsCompressor().compress(bad));
    }
}
