package fenlevex.util;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 문자열 유틸리티.
 * </pre>
 */
public final class StringUtil {

	private StringUtil() {
	}

	/** Non-null and at least one character. */
	public static boolean hasLength(String s) {
		return s != null && s.length() > 0;
	}

	/** Non-null and at least one non-whitespace character. */
	public static boolean hasText(String s) {
		if (s == null) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isWhitespace(s.charAt(i))) return true;
		}
		return false;
	}

	/**
	 * <pre>
	 * src 안의 find 를 모두 repl 로 바꾼다. 정규식이 아닌 문자열 그대로 비교한다.
	 * src 가 null 이면 null, repl 이 null 이면 빈 문자열로 바꾼다.
	 * </pre>
	 */
	public static String replaceStr(String src, String find, String repl) {
		// An empty find would match at every index and never advance, so src comes back unchanged.
		if (src == null || !hasLength(find)) return src;
		if (repl == null) repl = "";
		int idx = src.indexOf(find);
		if (idx < 0) return src;
		StringBuilder buf = new StringBuilder(src.length());
		int start = 0;
		while (idx >= 0) {
			buf.append(src, start, idx).append(repl);
			// The search resumes after the match, so matches never overlap: replacing "aa" in
			// "aaa" with "b" gives "ba".
			start = idx + find.length();
			idx = src.indexOf(find, start);
		}
		buf.append(src, start, src.length());
		return buf.toString();
	}

	/**
	 * <pre>
	 * 구분 문자열(여러 글자 가능, 정규식 아님)로 나눈다. 구분자 사이의 빈 값도 포함한다.
	 * 구분자가 없으면 text 전체가 한 개의 값이고, text 가 null 이면 빈 배열이다.
	 * </pre>
	 */
	public static String[] split(String text, String delim) {
		return split(text, delim, null);
	}

	/**
	 * <pre>
	 * skipBlockText 로 둘러싸인 블록(예: 따옴표) 안의 구분자에서는 나누지 않는다.
	 * 블록 표시 문자는 값에 그대로 남는다. skipBlockText 가 null 이거나 비어 있으면 split(text, delim) 과 같다.
	 * </pre>
	 */
	public static String[] split(String text, String delim, String skipBlockText) {
		if (text == null) return new String[0];
		// An empty delim cannot split anything, so text is returned as the only value.
		if (!hasLength(delim)) return new String[] { text };
		boolean useBlock = hasLength(skipBlockText);
		List<String> list = new ArrayList<String>();
		int start = 0;
		int i = 0;
		boolean inBlock = false;
		while (i < text.length()) {
			// The marker is tested before delim, and each marker toggles the state. Example:
			// split("a,'b,c',d", ",", "'") gives a, 'b,c', d. A marker with no closing marker
			// stops all splitting to the end of text.
			if (useBlock && text.startsWith(skipBlockText, i)) {
				inBlock = !inBlock;
				i += skipBlockText.length();
			} else if (!inBlock && text.startsWith(delim, i)) {
				list.add(text.substring(start, i));
				i += delim.length();
				start = i;
			} else {
				i++;
			}
		}
		// The tail is always added, so "a," gives ["a", ""] and "" gives [""].
		list.add(text.substring(start));
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Pads on the left with '0' to len characters. The result is a fixed-width field, so longer
	 * text keeps only its last len characters.
	 */
	public static String fillZero(String s, int len) {
		String r = fill(s, len, '0', false);
		// Examples: fillZero("7", 3) gives "007", and fillZero("12345", 3) gives "345".
		return r.length() > len ? r.substring(r.length() - len) : r;
	}

	/**
	 * Pads with spaces to len characters: on the right when left is true (left-justified), else
	 * on the left. Longer text comes back whole.
	 */
	public static String fillSpace(String s, int len, boolean left) {
		return fill(s, len, ' ', left);
	}

	private static String fill(String s, int len, char c, boolean left) {
		if (s == null) s = "";
		// Null counts as empty. A len at or below the length, including a negative len, returns s
		// unchanged.
		if (s.length() >= len) return s;
		StringBuilder buf = new StringBuilder(len);
		if (left) buf.append(s);
		for (int i = s.length(); i < len; i++) buf.append(c);
		if (!left) buf.append(s);
		return buf.toString();
	}

	/** arr[idx], or null when arr is null or idx is out of range. */
	public static String getArrayValue(String[] arr, int idx) {
		if (arr == null || idx < 0 || idx >= arr.length) return null;
		return arr[idx];
	}
}
