package in2test.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestTextUtils {

	@Test
	public void testCharsEscapesAndSupplementaryCharacters() {
		assertEquals("a\r\nb\tc", Chars.replaceEscapeToControlChars("a\\r\\nb\\tc"));
		assertEquals("x\uD835\uDC00y", Chars.stripNonValidXMLCharacters("x\uD835\uDC00\u0001y"));
	}

	@Test
	public void testCompressRoundTrips() {
		assertEquals("\u001f", new GZip().decompress(new byte[] { 0x1f }));
		assertEquals("", new Zip().decompress(new Zip().compress("")));
	}
}
