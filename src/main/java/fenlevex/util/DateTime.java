package fenlevex.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <pre>
 * 날짜/시간 문자열.
 * SimpleDateFormat 은 쓰레드에 안전하지 않으므로 호출마다 새로 만든다. 로그를 남기지 않는다
 * (로그 출력 중에 호출된다).
 * </pre>
 */
public class DateTime {

	/** Formats the given epoch millis with a SimpleDateFormat pattern. */
	public static String getString(long millis, String pattern) {
		// A new SimpleDateFormat is made per call because instances are not thread-safe. An
		// invalid pattern throws IllegalArgumentException.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/** Formats the current time with a SimpleDateFormat pattern. */
	public static String getFormatString(String pattern) {
		return getString(System.currentTimeMillis(), pattern);
	}

	/** Current time as yyyy-MM-dd HH:mm:ss.SSS. */
	public static String getTimeStampString() {
		return getFormatString("yyyy-MM-dd HH:mm:ss.SSS");
	}

	/** Today as yyyyMMdd, the date part of the daily log file names. */
	public static String getShortDateString() {
		// Eight zero-padded digits, so these names sort in date order.
		return getFormatString("yyyyMMdd");
	}
}
