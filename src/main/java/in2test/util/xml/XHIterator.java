package in2test.util.xml;

/**
 * Iterates in pre-order over all the nodes under a node (the node itself is not returned),
 * skipping whitespace-only text. hasNext() moves to the next node, getNode() returns it;
 * skipChildren() makes the next move skip the children of the current node.
 */
public class XHIterator {

	private XNode root;
	private XNode current = null;
	private boolean started = false;
	private boolean skip = false;

	public XHIterator(XNode root) {
		this.root = root;
	}

	public boolean hasNext() {
		XNode n;
		if (!started) {
			started = true;
			n = root.firstChild();
		} else if (current == null) {
			n = null;
		} else {
			n = skip ? null : current.firstChild();
			if (n == null) n = nextOutside(current);
		}
		skip = false;
		current = n;
		return n != null;
	}

	// next sibling of the node or of its nearest ancestor that has one, inside the root
	private XNode nextOutside(XNode n) {
		while (n != null && !n.equals(root)) {
			XNode next = n.nextSibling();
			if (next != null) return next;
			n = n.parentNode();
		}
		return null;
	}

	public XNode getNode() {
		return current;
	}

	public void skipChildren() {
		skip = true;
	}

	/**
	 * Renames the current node, which is replaced by the new one
	 */
	public XNode renameNode(String name) {
		current = current.renameNode(name);
		return current;
	}
}
