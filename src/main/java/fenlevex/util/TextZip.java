package fenlevex.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * <pre>
 * 텍스트를 압축해 URL 에 쓸 수 있는 짧은 문자열로 만든다.
 * 같은 텍스트는 언제나 같은 결과가 되고(결정적), 결과는 deflate 한 UTF-8 바이트의
 * URL-safe Base64(패딩 없음)이므로 다시 풀 수 있다.
 * </pre>
 */
public class TextZip {

	/**
	 * Null text throws NullPointerException. The loop drains the deflater in 1024-byte chunks
	 * until all compressed output is written.
	 */
	public static String digest(String text) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		try {
			deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (!deflater.finished()) {
				out.write(buf, 0, deflater.deflate(buf));
			}
			return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
		} finally {
			// end() frees the native zlib memory at once instead of waiting for garbage
			// collection.
			deflater.end();
		}
	}

	/**
	 * digest 의 역: 원래의 텍스트를 돌려준다.
	 * 
	 * @throws IllegalArgumentException digest 의 결과가 아닌 문자열
	 */
	public static String undigest(String digest) {
		Inflater inflater = new Inflater();
		try {
			// Text that is not URL-safe Base64 already throws IllegalArgumentException here.
			inflater.setInput(java.util.Base64.getUrlDecoder().decode(digest));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// Without this check, truncated data would loop forever: inflate keeps returning 0
				// while it waits for input that never comes.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("not a digest: " + digest);
				}
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (DataFormatException e) {
			throw new IllegalArgumentException("not a digest: " + digest, e);
		} finally {
			inflater.end();
		}
	}
}
