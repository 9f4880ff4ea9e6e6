package in2test.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestTextUtils {

	@Test
	public void testCharsEscapesAndSupplementaryCharacters() {
		assertEquals("a\r\nb\tc", Chars.replaceEscapeToControlChars("a\\r\\nb\\tc"));
		assertEquals("x\uD835\uDC00y", Chars.stripNonValidXMLCharacters("x\uD835\uDC00\u0001y"));
	}
}
