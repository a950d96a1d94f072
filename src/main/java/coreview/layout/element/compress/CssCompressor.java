/*
 * Minifies one CSS file by reading it as UTF-8 and passing the text to the YUI Compressor's CSS
 * compressor, returning the result as a string.
 */
package coreview.layout.element.compress;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * CSS 압축기 (YUI Compressor).
 */
public class CssCompressor implements WebElementCompressor {

    public String compress(File f) throws IOException {
        String css = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        StringWriter out = new StringWriter();
        // A line-break position of -1 makes the compressor write its output without inserting line
        // breaks.
        new com.yahoo.platform.yui.compressor.CssCompressor(new StringReader(css)).compress(out, -1);
        return out.toString();
    }
}
