package fenlevex.util;

/**
 * <pre>
 * Base64 (표준 알파벳, '=' 패딩) 인코딩/디코딩.
 * </pre>
 */
public class Base64 {

	public static char[] encode(byte[] data) {
		// One line without line breaks, padded with '='.
		return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
	}

	/** Decodes Base64 text; an invalid text throws IllegalArgumentException. */
	public static byte[] decode(char[] text) {
		// Line breaks and characters outside the alphabet are rejected; null text throws
		// NullPointerException.
		return java.util.Base64.getDecoder().decode(new String(text));
	}
}
