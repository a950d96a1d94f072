package coreview.layout.element.compress;

import java.io.File;
import java.io.IOException;

/**
 * Compresses one JS or CSS file into text.
 */
public interface WebElementCompressor {

    /**
     * Read and compress failures both come out as IOException.
     */
    String compress(File f) throws IOException;
}
