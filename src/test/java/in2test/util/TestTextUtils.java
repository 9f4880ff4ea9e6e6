package in2test.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import fenrero.util.JUnitTestCase;
import junit.framework.AssertionFailedError;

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

	@Test
	public void testAssertContainsFailsOnEmptyActual() {
		JUnitTestCase.assertContains(new String[] { "x", "" }, "");
		try {
			JUnitTestCase.assertContains("x", "");
		} catch (AssertionFailedError e) {
			return;
		}
		fail("an empty actual must not contain x");
	}
}
