/*
 * Checks that Diffs wraps a removed token in a deleted span and an added token in an inserted
 * span, and that the output includes its styles.
 */
package in2test.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestDiffs {

	@Test
	public void testDeletedAndInsertedAreMarked() {
		String html = new Diffs().getDiffsHtml("select a from t", "select b from t");
		assertTrue(html, html.contains("<span class=\"deleted\">a</span>"));
		assertTrue(html, html.contains("<span class=\"inserted\">b</span>"));
		assertTrue(html, html.contains(Diffs.getDiffsStyles()));
	}
}
