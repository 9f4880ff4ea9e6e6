package in2test.util.xml;

/**
 * Iterates over the children of a node. hasNext() moves to the next child and tells if there is
 * one; getNode() returns it. By default whitespace-only text nodes are skipped.
 * The next node is found from the current one when hasNext() is called, so the tree can change
 * during the loop; removeNode, replaceNode and restore keep the loop going.
 */
public class XIterator {

	protected XNode parent;
	protected boolean whitespaceAware;
	protected XNode current = null;
	// next sibling of current when it was reached, used if current leaves the parent
	private XNode following = null;
	private boolean started = false;

	public XIterator(XNode parent) {
		this(parent, false);
	}

	public XIterator(XNode parent, boolean whitespaceAware) {
		this.parent = parent;
		this.whitespaceAware = whitespaceAware;
	}

	/**
	 * Tells if the node is one of those to be returned
	 */
	protected boolean accept(XNode n) {
		return true;
	}

	private boolean isChild(XNode n) {
		XNode p = n.parentNode();
		return p != null && p.equals(parent);
	}

	public boolean hasNext() {
		XNode n;
		if (!started) {
			started = true;
			n = parent.firstChild(whitespaceAware);
		} else if (current == null) {
			n = null;
		} else if (isChild(current)) {
			n = current.nextSibling(whitespaceAware);
		} else {
			n = following != null && isChild(following) ? following : null;
		}
		while (n != null && !accept(n))
			n = n.nextSibling(whitespaceAware);
		setCurrent(n);
		return n != null;
	}

	private void setCurrent(XNode n) {
		current = n;
		following = n == null ? null : n.nextSibling(whitespaceAware);
	}

	public XNode getNode() {
		return current;
	}

	/**
	 * Removes the current node from the tree; the loop goes on with the node that followed it
	 */
	public void removeNode() {
		following = current.nextSibling(whitespaceAware);
		parent.removeChild(current);
	}

	/**
	 * Replaces the current node with another one, that becomes the current node
	 */
	public void replaceNode(XNode n) {
		parent.replaceChild(n, current);
		setCurrent(n);
	}

	/**
	 * Sets the current node, from which the loop goes on
	 */
	public void restore(XNode n) {
		setCurrent(n);
	}
}
