package fenlevex.io;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * <pre>
 * 고정 길이 필드의 바이트 변환.
 * 숫자는 big-endian, size 바이트(크면 앞을 부호로 채우고, 작으면 하위 바이트만 남긴다).
 * 문자열은 왼쪽 정렬, 오른쪽을 pad 바이트로 채우거나 잘라서 정확히 size 바이트로 만든다.
 * </pre>
 */
public class ParseUtil {

	public static byte[] transIntToBytes(int v, int size) {
		return transLongToBytes(v, size);
	}

	public static byte[] transLongToBytes(long v, int size) {
		byte[] b = new byte[size];
		// Fills from the last byte backward with an arithmetic shift: 258 at size 4 gives 00 00 01
		// 02, at size 1 only 02, and -1 at size 3 gives ff ff ff.
		for (int i = size - 1; i >= 0; i--) {
			b[i] = (byte) v;
			v >>= 8;
		}
		return b;
	}

	public static int transBytesToInt(byte[] b, int off, int len) {
		// Keeps the low 32 bits, so a len over 4 loses the leading bytes.
		return (int) transBytesToLong(b, off, len);
	}

	/** Reads len big-endian bytes from off as a signed number. */
	public static long transBytesToLong(byte[] b, int off, int len) {
		// A len of 0 or less gives 0 without touching b.
		if (len < 1) return 0;
		// The first byte is sign-extended and the rest are not, e.g. ff 01 reads as -255.
		long v = b[off]; // sign of the first byte
		for (int i = off + 1; i < off + len; i++) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	/**
	 * s in the platform charset, padded with pad or cut to exactly size bytes. The x argument
	 * (1000 at every caller) does not change the result.
	 */
	public static byte[] transStringToBytes(String s, int size, int x, byte pad) {
		return fit(s == null ? new byte[0] : s.getBytes(), size, pad);
	}

	/** As the 4-argument form, with the text encoded in enc; a null s gives size pad bytes. */
	public static byte[] transStringToBytes(String s, int size, int x, byte pad, String enc) throws UnsupportedEncodingException {
		return fit(s == null ? new byte[0] : s.getBytes(enc), size, pad);
	}

	private static byte[] fit(byte[] src, int size, byte pad) {
		// copyOf cuts a longer text at size bytes, which can split a multibyte character; a
		// negative size gives an empty array.
		byte[] b = Arrays.copyOf(src, Math.max(size, 0));
		// Only the part past the text is padded: "ab" at size 4 gives a, b, pad, pad.
		if (src.length < b.length) Arrays.fill(b, src.length, b.length, pad);
		return b;
	}
}
