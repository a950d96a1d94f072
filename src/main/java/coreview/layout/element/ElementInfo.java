package coreview.layout.element;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A file a web element refers to (src/href); its MD5 is the cache-buster "?s=md5" of the tag.
 */
public class ElementInfo {

    private final String md5;

    public ElementInfo(File f) throws IOException {
        try {
            // Reads the whole file into memory; the digest is 16 bytes, written as 32 lowercase
            // hex characters.
            md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so callers only need to handle IOException.
            throw new IOException(e);
        }
    }

    public String getMd5() {
        return md5;
    }
}
