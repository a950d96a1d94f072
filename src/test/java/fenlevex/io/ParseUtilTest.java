/*
 * Tests ParseUtil's conversions between numbers and fixed-width big-endian byte fields, and
 * between strings and byte fields of an exact size.
 */
package fenlevex.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParseUtilTest {

	@Test
	void numbersAreBigEndianAndRoundTrip() {
		// 258 is 1 * 256 + 2, so the last two bytes are 1 and 2 with the high bytes first.
		assertArrayEquals(new byte[] { 0, 0, 1, 2 }, ParseUtil.transIntToBytes(258, 4));
		assertEquals(258, ParseUtil.transBytesToInt(ParseUtil.transIntToBytes(258, 4), 0, 4));
		// -2 written in 2 bytes reads back as -2, so the read extends the sign of a negative
		// field.
		assertEquals(-2, ParseUtil.transBytesToInt(ParseUtil.transIntToBytes(-2, 2), 0, 2));
		long big = (1L << 40) + 5;
		byte[] b = ParseUtil.transLongToBytes(big, 8);
		assertEquals(8, b.length);
		assertEquals(big, ParseUtil.transBytesToLong(b, 0, 8));
		byte[] framed = { 9, 0, 0, 0, 7 };
		// Offset 1 and length 4 skip the leading 9 and read 0 0 0 7 as 7.
		assertEquals(7L, ParseUtil.transBytesToLong(framed, 1, 4));
	}

	@Test
	void stringsAreExactlyFieldSize() throws Exception {
		// The result is always the field size: "ab" is padded with the fill byte to 5 bytes, and
		// "abcdef" is cut to 5.
		assertArrayEquals("ab   ".getBytes(), ParseUtil.transStringToBytes("ab", 5, 1000, (byte) ' '));
		assertArrayEquals("abcde".getBytes(), ParseUtil.transStringToBytes("abcdef", 5, 1000, (byte) ' '));
		// A null string gives a field made only of the fill byte.
		assertArrayEquals(new byte[3], ParseUtil.transStringToBytes(null, 3, 1000, (byte) 0x00, "UTF-8"));
		// In UTF-8 the one character takes three of the four places, and the fill byte pads the
		// last.
		byte[] k = ParseUtil.transStringToBytes("\uD55C", 4, 1000, (byte) 0x00, "UTF-8");
		assertArrayEquals(new byte[] { (byte) 0xED, (byte) 0x95, (byte) 0x9C, 0 }, k);
	}
}
