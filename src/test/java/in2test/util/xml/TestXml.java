/*
 * Exercises XNode and its iterators: a flat walk of the children with removal and replacement
 * during the loop, element iteration filtered by name and attribute, and a depth-first walk with
 * subtree skipping and renaming. It also checks document round trips, moving nodes between
 * documents, ContainerXml sections and formatted output with attribute order. visit drains an
 * iterator into a space-separated list of node names and adds the value after each text node.
 */
package in2test.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestXml {

	private static String visit(XIterator xi) {
		StringBuilder s = new StringBuilder();
		while (xi.hasNext())
			s.append(xi.getNode().name()).append(xi.getNode().isText() ? "=" + xi.getNode().value() : "").append(' ');
		return s.toString().trim();
	}

	@Test
	public void testIteratorRemovesAndReplacesDuringLoop() {
		// Trace: the walk visits only the direct children a, b, x, b and c, skipping
		// whitespace-only text and the b inside c. Both b children are removed and the text x is
		// replaced by an empty element t.
		XNode root = XNode.newDocument("<r>\n  <a/><b/>x<b/><c><b/></c>\n</r>");
		XIterator xi = root.getIterator();
		StringBuilder visited = new StringBuilder();
		while (xi.hasNext()) {
			XNode n = xi.getNode();
			visited.append(n.isText() ? n.value() : n.name());
			if (n.name().equals("b")) xi.removeNode();
			else if (n.isText()) xi.replaceNode(root.ownerDocument().createElement("t"));
		}
		assertEquals("abxbc", visited.toString());
		assertEquals("<r>\n  <a/><t/><c><b/></c>\n</r>", root.outerXml());
		// removeChildByName removes every matching child
		root.removeChildByName("a");
		assertEquals("t c", visit(root.getIterator()));
		// With the flag, the two whitespace text nodes around t and c are counted too: 2 texts
		// plus t and c make 4.
		assertEquals(4, root.childCount(true));
		// Empty attribute arguments filter by name alone.
		assertEquals("c", visit(root.getIterator("c", "", "")));
	}

	@Test
	public void testElementIteratorFiltersByAttribute() {
		XNode root = XNode.newDocument("<r><t n='1'/><u n='2'/><t n='2'/><t/></r>");
		// Only a t element whose n is 2 matches, so u with n = 2 and t without n are left out.
		XIterator xi = root.getIterator("t", "n", "2");
		assertTrue(xi.hasNext());
		assertEquals("<t n=\"2\"/>", xi.getNode().outerXml());
		assertTrue(!xi.hasNext());
	}

	@Test
	public void testHIteratorSkipsExactlyTheSubtree() {
		// The walk starts below the root and goes depth first. skipChildren on b skips only c, so
		// the walk goes on with d, e and its text t.
		XNode root = XNode.newDocument("<r><a><b><c/></b><d/></a><e>t</e></r>");
		XHIterator xhi = root.getHIterator();
		StringBuilder visited = new StringBuilder();
		while (xhi.hasNext()) {
			XNode n = xhi.getNode();
			visited.append(n.isText() ? n.value() : n.name());
			if (n.name().equals("b")) xhi.skipChildren();
		}
		assertEquals("abdet", visited.toString());
		// renaming keeps the walk in place
		xhi = root.firstChild().getHIterator();
		while (xhi.hasNext())
			if (xhi.getNode().name().equals("b")) xhi.renameNode("x");
		assertEquals("<a><x><c/></x><d/></a>", root.firstChild().outerXml());
	}

	@Test
	public void testDocumentRoundTripKeepsTextAndAttributes() {
		String xml = "<rules version=\"1.0\"><sql a=\"x &lt; &quot;y&quot; &amp; 'z'\">SELECT * FROM t WHERE a &lt; 1 &amp; b &gt; 'c'</sql><e/></rules>";
		XNode root = XNode.newDocument(xml);
		// getElementAtribute gives the decoded text of the child element sql.
		assertEquals("SELECT * FROM t WHERE a < 1 & b > 'c'", root.getElementAtribute("sql"));
		XNode again = XNode.newDocument(root.toXmlDocument());
		// Serializing and parsing again gives a deeply equal tree with the same decoded attribute
		// and text.
		assertTrue(root.deepEquals(again));
		assertEquals("x < \"y\" & 'z'", again.firstChild().getAttribute("a"));
		assertEquals(root.outerXml(), again.outerXml());
		// a node of another document can be appended
		root.appendChild(again.firstChild());
		assertEquals("sql e sql", visit(root.getIterator()));
		assertNull(again.firstChild().nextSibling());
	}

	@Test
	public void testContainerSections() {
		// getSection gives null for a missing section, while getSectionText gives "" and keeps the
		// spaces of a section it finds. getVersion(true) reads the document's version, and
		// getVersion(false) gives the version passed to the constructor.
		ContainerXml c = new ContainerXml("<sqlfpc version=\"v2\"><sql>q</sql><error>  bad query </error></sqlfpc>", "1.0", false);
		assertEquals("sql", c.getSection("sql").name());
		assertNull(c.getSection("summary"));
		assertEquals("  bad query ", c.getSectionText("error"));
		assertEquals("", c.getSectionText("summary"));
		assertEquals("v2", c.getVersion(true));
		assertEquals("1.0", c.getVersion(false));
	}

	@Test
	public void testFormattedWithAttributeOrderEncodesValues() {
		XNode root = XNode.newDocument("<r b='&lt;1&gt; &amp; \"2\"' a='x'/>");
		// Attribute b is written first and the rest follow. Values are encoded again, with &quot;
		// for the double quotes, and the empty element gets a closing tag after the separator.
		String xml = root.outerXmlFormatted(new String[] { "b" }, "\n");
		assertEquals("<r b=\"&lt;1&gt; &amp; &quot;2&quot;\" a=\"x\">\n</r>", xml);
		assertEquals("<1> & \"2\"", XNode.newDocument(xml).getAttribute("b"));
	}
}
