package fenlevex.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <pre>
 * 스트림 닫기/복사.
 * </pre>
 */
public class StreamUtil {

	/** Closes c quietly; null is ignored. */
	public static void closeStream(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored: closing is best effort.
		}
	}

	/** Copies in to out and flushes out; neither stream is closed. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Ends only at -1; the whole of in is read.
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		// Flushed because out is left open, so a buffered out holds every byte when copy returns.
		out.flush();
	}
}
