package fenlevex.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import fenlevex.util.FileUtil;

/**
 * <pre>
 * File 에 복사와 내용 읽기를 더한 파일.
 * </pre>
 */
public class SmartFile extends File {

	private static final long serialVersionUID = 1L;

	public SmartFile(String path) {
		super(path);
	}

	public SmartFile(String parent, String child) {
		super(parent, child);
	}

	/** Copies this file to dest, creating its folders and overwriting it. */
	public void copy(File dest) throws IOException {
		FileUtil.copy(this, dest);
	}

	/**
	 * The whole file as UTF-8 text. A file that cannot be read gives null (callers have no
	 * exception path).
	 */
	public String getContent() {
		try {
			// Reads the whole file into memory; bytes that are not valid UTF-8 become U+FFFD
			// instead of failing.
			return new String(Files.readAllBytes(toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}
}
