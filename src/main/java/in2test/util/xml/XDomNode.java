/*
 * Wraps a single org.w3c.dom node and implements the XNode operations over it: navigation,
 * serialization, attribute access and tree edits. Navigation builds a fresh wrapper each time
 * through wrap, so a document node comes back as an XDocument, and identity is judged by the
 * wrapped node. Every method that changes the tree locks the Document from getDomDocument, so
 * edits on one document run one at a time; reads take no lock. Before any insert, adopt moves a
 * node from another document into this one and repoints the caller's wrapper at the moved node.
 */
package in2test.util.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XNode implementation over org.w3c.dom. Wrappers are created on each navigation, so equals
 * compares the underlying nodes. Changes are synchronized on the owner document, because rule
 * tasks running in parallel change different nodes of the same document.
 */
public class XDomNode extends XNode {

	/**
	 * Not final: adopt and XDocument.loadXml replace it, so one wrapper can come to point at a
	 * different DOM node than the one it was built with.
	 */
	protected Node node;

	protected XDomNode(Node node) {
		this.node = node;
	}

	/**
	 * Null in gives null out, which is how firstChild, nextSibling and parentNode report that
	 * there is no such node.
	 */
	protected static XNode wrap(Node n) {
		if (n == null) return null;
		if (n.getNodeType() == Node.DOCUMENT_NODE) return new XDocument((Document) n);
		return new XDomNode(n);
	}

	protected static Node dom(XNode n) {
		return n == null ? null : ((XDomNode) n).node;
	}

	protected Document getDomDocument() {
		// A document node has no owner document of its own, so it serves as its own lock and node
		// factory.
		return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
	}

	/** Node of this document to be inserted here: a node of another document is moved into this one */
	private Node adopt(XNode child) {
		Node n = dom(child);
		Document doc = getDomDocument();
		// adoptNode may return null when the DOM cannot move the node; importNode then makes a
		// deep copy, the original stays in its document and the child wrapper points at the copy.
		if (n.getOwnerDocument() != doc) {
			Node adopted = doc.adoptNode(n);
			if (adopted == null) adopted = doc.importNode(n, true);
			((XDomNode) child).node = adopted;
			n = adopted;
		}
		return n;
	}

	private static boolean skip(Node n, boolean whitespaceAware) {
		// When whitespaceAware is false, text nodes made only of blanks, such as indentation
		// between elements, are hidden from navigation and from childCount.
		return !whitespaceAware && isWhitespace(n);
	}

	private static boolean isWhitespace(Node n) {
		if (n.getNodeType() != Node.TEXT_NODE) return false;
		String s = n.getNodeValue();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only space, newline, carriage return and tab count, so "\n  " is whitespace and " a
			// " is not; an empty text node has no characters and counts as whitespace.
			if (c != ' ' && c != '\n' && c != '\r' && c != '\t') return false;
		}
		return true;
	}

	public String name() {
		return node.getNodeName();
	}

	public String value() {
		String v = node.getNodeValue();
		return v == null ? "" : v;
	}

	public String innerXml() {
		StringBuilder sb = new StringBuilder();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			serialize(n, sb);
		return sb.toString();
	}

	public String innerText() {
		return node.getTextContent();
	}

	public String outerXml() {
		// A document has no tag of its own, so its outer xml is its serialized children.
		if (isDocument()) return innerXml();
		StringBuilder sb = new StringBuilder();
		serialize(node, sb);
		return sb.toString();
	}

	private static void serialize(Node n, StringBuilder sb) {
		switch (n.getNodeType()) {
			case Node.ELEMENT_NODE:
				sb.append('<').append(n.getNodeName());
				appendAttributes(n, sb);
				// An element with no children is written self-closing, as in <rule id="1"/>; one
				// with an empty text child still gets an open and a close tag.
				if (n.getFirstChild() == null) {
					sb.append("/>");
				} else {
					sb.append('>');
					for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
						serialize(c, sb);
					sb.append("</").append(n.getNodeName()).append('>');
				}
				break;
			case Node.TEXT_NODE:
				// Text is escaped, while CDATA and comments are written as they are; other node
				// kinds, such as processing instructions, are left out.
				sb.append(XEncoding.encodeHtml(n.getNodeValue()));
				break;
			case Node.CDATA_SECTION_NODE:
				sb.append("<![CDATA[").append(n.getNodeValue()).append("]]>");
				break;
			case Node.COMMENT_NODE:
				sb.append("<!--").append(n.getNodeValue()).append("-->");
				break;
			default:
				break;
		}
	}

	private static void appendAttributes(Node n, StringBuilder sb) {
		NamedNodeMap attrs = n.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			sb.append(' ').append(a.getName()).append("=\"")
				.append(XEncoding.encodeHtmlAttribute(a.getValue())).append('"');
		}
	}

	public XNode firstChild(boolean whitespaceAware) {
		Node n = node.getFirstChild();
		while (n != null && skip(n, whitespaceAware)) n = n.getNextSibling();
		return wrap(n);
	}

	public XNode nextSibling(boolean whitespaceAware) {
		Node n = node.getNextSibling();
		while (n != null && skip(n, whitespaceAware)) n = n.getNextSibling();
		return wrap(n);
	}

	public XNode previousSibling(boolean whitespaceAware) {
		Node n = node.getPreviousSibling();
		while (n != null && skip(n, whitespaceAware)) n = n.getPreviousSibling();
		return wrap(n);
	}

	public void setInnerXml(String xml) {
		// The fragment is wrapped in a temporary root so that several top-level nodes parse as one
		// document. Parsing runs before the lock and before removeAll, so a parse error leaves the
		// current children in place.
		Document parsed = XDocument.parse("<newnode>" + xml + "</newnode>");
		Document doc = getDomDocument();
		synchronized (doc) {
			removeAll();
			for (Node n = parsed.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
				node.appendChild(doc.importNode(n, true));
		}
	}

	public void setInnerText(String text) {
		synchronized (getDomDocument()) {
			node.setTextContent(text);
		}
	}

	public void setValue(String value) {
		synchronized (getDomDocument()) {
			// On an element the value replaces all of its children with a single text; on
			// attributes and text nodes it sets the node value.
			if (node.getNodeType() == Node.ELEMENT_NODE) node.setTextContent(value);
			else node.setNodeValue(value);
		}
	}

	public void removeChildren() {
		synchronized (getDomDocument()) {
			removeAll();
		}
	}

	private void removeAll() {
		while (node.getFirstChild() != null) node.removeChild(node.getFirstChild());
	}

	public void setAttribute(String name, String value) {
		synchronized (getDomDocument()) {
			((org.w3c.dom.Element) node).setAttribute(name, value);
		}
	}

	public void removeAttribute(String name) {
		synchronized (getDomDocument()) {
			((org.w3c.dom.Element) node).removeAttribute(name);
		}
	}

	public String getAttribute(String name) {
		// The node must be an element; a missing attribute gives "" rather than null, which is why
		// ContainerXml.getVersion compares the result with "".
		return ((org.w3c.dom.Element) node).getAttribute(name);
	}

	public int childCount(boolean whitespaceAware) {
		int count = 0;
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			if (!skip(n, whitespaceAware)) count++;
		return count;
	}

	public XNode removeChild(XNode child) {
		synchronized (getDomDocument()) {
			node.removeChild(dom(child));
		}
		return child;
	}

	public XNode replaceChild(XNode newChild, XNode oldChild) {
		synchronized (getDomDocument()) {
			node.replaceChild(adopt(newChild), dom(oldChild));
		}
		return oldChild;
	}

	public XNode parentNode() {
		return wrap(node.getParentNode());
	}

	public XNode appendChild(XNode child) {
		synchronized (getDomDocument()) {
			node.appendChild(adopt(child));
		}
		return child;
	}

	public XNode insertBefore(XNode newNode, XNode refNode) {
		synchronized (getDomDocument()) {
			node.insertBefore(adopt(newNode), dom(refNode));
		}
		return newNode;
	}

	public XNode insertAfter(XNode newNode, XNode refNode) {
		synchronized (getDomDocument()) {
			// refNode must be a child of this node; when it is the last one its next sibling is
			// null and insertBefore appends at the end.
			node.insertBefore(adopt(newNode), dom(refNode).getNextSibling());
		}
		return newNode;
	}

	public XNodeList getChildNodes() {
		return new XNodeList(this);
	}

	public XNode cloneNode() {
		synchronized (getDomDocument()) {
			// A deep copy owned by the same document, with no parent until it is inserted.
			return wrap(node.cloneNode(true));
		}
	}

	public void normalize() {
		synchronized (getDomDocument()) {
			node.normalize();
		}
	}

	public XDocument ownerDocument() {
		return new XDocument(getDomDocument());
	}

	public boolean isElement() {
		return node.getNodeType() == Node.ELEMENT_NODE;
	}

	public boolean isText() {
		return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
	}

	public boolean isDocument() {
		return node.getNodeType() == Node.DOCUMENT_NODE;
	}

	public boolean isWhitespace() {
		return isWhitespace(node);
	}

	public String toXmlDocument() {
		return DOCUMENT_BEGIN + "\n" + outerXml();
	}

	public boolean equals(XNode other) {
		// Two wrappers built by separate navigations to the same DOM node are equal, since only
		// the wrapped node references are compared.
		return other instanceof XDomNode && ((XDomNode) other).node == node;
	}

	public List getAttributes() {
		List names = new ArrayList();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++)
			names.add(attrs.item(i).getNodeName());
		return names;
	}

	public String getAttributesString() {
		StringBuilder sb = new StringBuilder();
		appendAttributes(node, sb);
		return sb.toString();
	}

	public List getAttributesNameValue() {
		List nameValues = new ArrayList();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++)
			nameValues.add(new String[] { attrs.item(i).getNodeName(), attrs.item(i).getNodeValue() });
		return nameValues;
	}
}
