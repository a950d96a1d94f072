package fenlevex.util;

/**
 * <pre>
 * 패킷 로그용 16진 덤프.
 * 한 줄: 오프셋(4자리 16진), bytesPerLine 개의 16진 값, 출력 가능한 문자(그 밖은 '.').
 * </pre>
 */
public class Hexa {

	/**
	 * Empty data gives "". bytesPerLine must be positive; with zero, off never advances and
	 * non-empty data loops forever.
	 */
	public static String logFormat(int bytesPerLine, byte[] data) {
		String nl = "\n";
		StringBuilder buf = new StringBuilder();
		for (int off = 0; off < data.length; off += bytesPerLine) {
			if (off > 0) buf.append(nl);
			buf.append(String.format("%04X: ", off));
			StringBuilder txt = new StringBuilder();
			for (int i = off; i < off + bytesPerLine; i++) {
				if (i < data.length) {
					int b = data[i] & 0xff;
					buf.append(String.format("%02X ", b));
					txt.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
				} else {
					// Three spaces stand in for each missing byte, so the text column lines up on
					// a short last line.
					buf.append("   ");
				}
			}
			buf.append(' ').append(txt);
		}
		return buf.toString();
	}
}
