package in2test.util.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of nodes (null entries allowed).
 */
public class XNodeList {

	private List<XNode> nodes = new ArrayList<XNode>();

	public XNodeList() {
	}

	/**
	 * List with the children of the node at this moment (whitespace-only text skipped)
	 */
	public XNodeList(XNode parent) {
		XIterator xi = parent.getIterator();
		while (xi.hasNext())
			nodes.add(xi.getNode());
	}

	public int size() {
		return nodes.size();
	}

	public XNode get(int i) {
		return nodes.get(i);
	}

	public void add(XNode n) {
		nodes.add(n);
	}

	public void add(XNodeList list) {
		nodes.addAll(list.nodes);
	}

	public XNode remove(int i) {
		return nodes.remove(i);
	}

	public void set(int i, XNode n) {
		nodes.set(i, n);
	}
}
