package fenlevex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class StringUtilTest {

	@Test
	void splitIsLiteralAndKeepsEmptyFields() {
		assertArrayEquals(new String[] { "a", "", "b", "" }, StringUtil.split("a,,b,", ","));
		assertEquals(3, StringUtil.split("c=2=3", "=").length);
		assertArrayEquals(new String[] { "b" }, StringUtil.split("b", "="));
		assertArrayEquals(new String[] { "a", "b|c" }, StringUtil.split("a||b|c", "||"));
		assertArrayEquals(new String[] { "a", "b" }, StringUtil.split("a.b", "."));
		assertEquals(0, StringUtil.split(null, ",").length);
		assertEquals(4, StringUtil.split("10:20:30.123 45 WAS1 <I>", " ").length);
		// skipBlockText: delimiters inside the block do not split
		assertArrayEquals(new String[] { "1", "\"x,y\"", "" }, StringUtil.split("1,\"x,y\",", ",", "\""));
		assertArrayEquals(new String[] { "1", "\"x", "y\"" }, StringUtil.split("1,\"x,y\"", ",", null));
	}

	@Test
	void replaceStrReplacesEveryLiteralOccurrence() {
		assertEquals("a.bak", StringUtil.replaceStr("a.xml.bak", ".xml", ""));
		assertEquals("com/x/Y", StringUtil.replaceStr("com.x.Y", ".", "/"));
		assertEquals("a $b $", StringUtil.replaceStr("a$b$", "$", " $"));
		assertEquals("x\ny", StringUtil.replaceStr("x\\ny", "\\n", "\n"));
		assertEquals("//", StringUtil.replaceStr("/${id}/", "${id}", null));
		assertNull(StringUtil.replaceStr(null, ".", "/"));
	}

	@Test
	void fillPadsToFieldWidth() {
		assertEquals("00042", StringUtil.fillZero("42", 5));
		assertEquals("23456", StringUtil.fillZero("123456", 5));
		assertEquals("key   ", StringUtil.fillSpace("key", 6, true));
		assertEquals("   key", StringUtil.fillSpace("key", 6, false));
		assertEquals("longkey", StringUtil.fillSpace("longkey", 3, true));
	}

	@Test
	void dateFormats() {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MAY, 1, 10, 20, 30);
		assertEquals("2024-05-01 10:20:30", DateTime.getString(c.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));
		assertEquals("20240501102030", DateTime.getString(c.getTimeInMillis(), "yyyyMMddHHmmss"));
		assertTrue(DateTime.getShortDateString().matches("\\d{8}"));
		assertTrue(DateTime.getFormatString("yy/MM/dd HH:mm:ss.SSS").matches("\\d\\d/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
	}
}
