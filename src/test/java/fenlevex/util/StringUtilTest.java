/*
 * Checks StringUtil's literal splitting and replacing, zero and space padding, and DateTime
 * formatting.
 */
package fenlevex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void splitIsLiteralAndKeepsEmptyFields() {
		// Empty fields are kept, including the trailing one, so a,,b, gives four fields.
		assertArrayEquals(new String[] { "a", "", "b", "" }, StringUtil.split("a,,b,", ","));
		assertArrayEquals(new String[] { "b" }, StringUtil.split("b", "="));
		// The delimiter is matched as a whole literal string: a||b|c splits only at the double
		// bar, giving a and b|c.
		assertArrayEquals(new String[] { "a", "b|c" }, StringUtil.split("a||b|c", "||"));
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.split("a.b", "."));
		// A null input gives an empty array rather than null.
		assertEquals(0, StringUtil.split(null, ",").length);
		// skipBlockText: delimiters inside the block do not split
		assertArrayEquals(new String[] { "1", "\"x,y\"", "" }, StringUtil.split("1,\"x,y\",", ",", "\""));
		// With no block marker the quotes give no protection, so the quoted field is split.
		assertArrayEquals(new String[] { "1", "\"x", "y\"" }, StringUtil.split("1,\"x,y\"", ",", null));
	}

	@Test
	void replaceStrReplacesEveryLiteralOccurrence() {
		assertEquals("com/x/Y", StringUtil.replaceStr("com.x.Y", ".", "/"));
		// The replacement is not scanned again, so a$b$ becomes a $b $ rather than repeating
		// forever.
		assertEquals("a $b $", StringUtil.replaceStr("a$b$", "$", " $"));
		// A null replacement removes the match.
		assertEquals("//", StringUtil.replaceStr("/${id}/", "${id}", null));
		assertNull(StringUtil.replaceStr(null, ".", "/"));
	}

	@Test
	void fillPadsToFieldWidth() {
		assertEquals("00042", StringUtil.fillZero("42", 5));
		// A value longer than the width keeps its last five characters, so 123456 becomes 23456.
		assertEquals("23456", StringUtil.fillZero("123456", 5));
		assertEquals("key   ", StringUtil.fillSpace("key", 6, true));
		assertEquals("   key", StringUtil.fillSpace("key", 6, false));
		// fillSpace never truncates a value longer than the width.
		assertEquals("longkey", StringUtil.fillSpace("longkey", 3, true));
	}

	@Test
	void dateFormats() {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MAY, 1, 10, 20, 30);
		assertEquals("2024-05-01 10:20:30", DateTime.getString(c.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));
		assertTrue(DateTime.getShortDateString().matches("\\d{8}"));
	}
}
