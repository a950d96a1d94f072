package fenlevex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * <pre>
 * 파일/폴더 복사.
 * </pre>
 */
public class FileUtil {

	/** Copies src into dest recursively, creating dest and overwriting files already there. */
	public static void copyFolder(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			// The isDirectory check comes first because mkdirs returns false for a folder that
			// already exists.
			if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("cannot create folder " + dest);
			String[] names = src.list();
			// list() gives null, not an empty array, when the folder cannot be read.
			if (names == null) throw new IOException("cannot list folder " + src);
			for (String name : names) {
				copyFolder(new File(src, name), new File(dest, name));
			}
		} else {
			copy(src, dest);
		}
	}

	/** Copies one file, overwriting to and creating its missing parent folders. */
	public static void copy(File from, File to) throws IOException {
		// Uses the absolute path so a bare name like "a.txt" still has a parent folder.
		File parent = to.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("cannot create folder " + parent);
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
