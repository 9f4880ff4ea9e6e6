/*
 * Checks that StrQuoted splits dotted identifiers from the right into a fixed number of parts,
 * never at a dot inside quotes, and checks the column identifier built on that split and the
 * quote-aware split into words.
 */
package in2test.util.schema.ids;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestStrQuoted {

	@Test
	public void testSplitQuotedRightKeepsDotsInsideQuotes() {
		// The quotes stay in the part they enclose.
		assertArrayEquals(new String[] { "cat", "\"my.sch\"", "tab" },
				StrQuoted.splitQuotedRight("cat.\"my.sch\".tab", '"', '"', '.', 3));
		// missing leading parts are empty, extra parts stay joined in the first one
		assertArrayEquals(new String[] { "", "", "t", "c" }, StrQuoted.splitQuotedRight("t.c", '"', '"', '.', 4));
		assertArrayEquals(new String[] { "a.b", "c" }, StrQuoted.splitQuotedRight("a.b.c", '"', '"', '.', 2));
	}

	@Test
	public void testColumnIdentifierWithQuotedSchema() {
		SchemaColumnIdentifier id = new SchemaColumnIdentifier("", "", "cat.\"my.sch\".tab.col", true);
		assertEquals("col", id.getCol());
		// With empty defaults the full name comes back without quotes. When the defaults match the
		// catalog and schema, even with different case, only the table name is left.
		assertEquals("cat.my.sch.tab", id.getTabId().getDefaultQualifiedTableName("", ""));
		assertEquals("tab", id.getTabId().getDefaultQualifiedTableName("CAT", "My.Sch"));
	}

	@Test
	public void testSplitQuotedWords() {
		// Leading and repeated spaces are dropped, and the space inside the quotes is kept.
		assertArrayEquals(new String[] { "\"my table\"", "AS", "t" }, StrQuoted.splitQuotedWords(" \"my table\"  AS t"));
	}
}
