package fenlevex.util;

import java.text.DecimalFormat;

/**
 * <pre>
 * 숫자 포맷.
 * </pre>
 */
public class NumericUtil {

	/** Formats value with a DecimalFormat pattern, e.g. "#,##0.000". */
	public static String format(double value, String pattern) {
		// DecimalFormat is not thread-safe, so each call makes its own. It rounds half-even.
		return new DecimalFormat(pattern).format(value);
	}
}
