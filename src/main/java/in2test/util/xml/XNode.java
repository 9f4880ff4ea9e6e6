package in2test.util.xml;

import in2test.portable.ListUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Wrapper class to represent XML Nodes. With this, we can have independent implementations.
 */
public abstract class XNode {

	public static final String DOCUMENT_BEGIN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		
	/******************************************************************************************
	 * Implementation interface
	 * Methods that needs to be implemented in subclasses. 
	 ******************************************************************************************/
	
	public abstract String name();
		
	public abstract String value();

	public abstract String innerXml();

	public abstract String innerText();

	public abstract String outerXml();

	public String toString() {
		return outerXml();  
	}

	public XNode firstChild() {
		return firstChild(false);
	}

	public XNode nextSibling() {
		return nextSibling(false);
	}


	public XNode previousSibling() {
		return previousSibling(false);
	}

	public abstract XNode firstChild(boolean whitespaceAware);

	public abstract XNode nextSibling(boolean whitespaceAware);

	public abstract XNode previousSibling(boolean whitespaceAware);

	public abstract void setInnerXml(String xml);

	public abstract void setInnerText(String text);

	public abstract void setValue(String value);

	public abstract void removeChildren();

	/**
	 * Creates a new document from an XML string and returns its first child
	 * @param xml
	 */
	public static XNode newDocument(String xml) {
		XDocument doc = new XDocument();
		doc.loadXml(xml);
		// Returns the top node of the parsed document, not the document itself.
		return doc.firstChild();
	}


	/**
	 * Creates a unattached node based on InnerXML string from an already existing document
	 * @param xml
	 */
	public XNode newNode(String xml) {
		// The temporary "newnode" element only holds the parsed markup. Only the first parsed
		// top-level node is returned.
		XNode n = ownerDocument().createElement("newnode");
		n.setInnerXml(xml);
		return n.firstChild();
	}

	public abstract void setAttribute(String name, String value);

	public abstract void removeAttribute(String name);

	public abstract String getAttribute(String name);

	public static String getAttributeSafe(XNode n, String name) {
		// Null and non-element nodes give "" instead of an exception.
		if (n == null) return "";
		if (n.isElement()) return n.getAttribute(name);
		else return "";
	}

	public void copyAttributesFrom(XNode fr) {
		// Attributes with the same name are overwritten. Other attributes on this node are kept.
		List attr = fr.getAttributes();
		for(int i=0; i<attr.size(); i++) {
			setAttribute((String)attr.get(i), fr.getAttribute((String)attr.get(i)));
		}
	}

	public int childCount() { 
		return childCount(false);
	}

	public abstract int childCount(boolean whitespaceAware);

	/**
	 * Devuelve si el nodo tiene hijos
	 */
	public boolean hasChildNodes() {
		// By default whitespace-only text children are not counted.
		return hasChildNodes(false);
	}

	/**
	 * Devuelve si el nodo tiene hijos
	 */
	public boolean hasChildNodes(boolean whitespaceAware) {
		return childCount(whitespaceAware) != 0;
	}    

	/**
	 * Quita un nodo hijo
	 */
	public abstract XNode removeChild(XNode child);

	public abstract XNode replaceChild(XNode newChild, XNode oldChild);

	/**
	 * Devuelve el nodo padre
	 * @return
	 */
	public abstract XNode parentNode();

	public abstract XNode appendChild(XNode child);

	/**
	 * Inserta un nodo antes de otro refNode
	 */
	public abstract XNode insertBefore(XNode newNode, XNode refNode);

	/**
	 * Inserta un nodo despues de otro refNode
	 */
	public abstract XNode insertAfter(XNode newNode, XNode refNode);

	/**
	 * Obtiene la lista de nodos hijos para este nodo
	 */
	public abstract XNodeList getChildNodes();

	public abstract XNode cloneNode();

	public abstract void normalize();

	public abstract XDocument ownerDocument();

	public abstract boolean isElement();

	public abstract boolean isText();

	public abstract boolean isDocument();

	// Check if it is a text node and it's value is empty string or contains only
	// line separator chars (\n, \r), or is all spaces
	public abstract boolean isWhitespace();

	/******************************************************************************************
	 * Implemented in this class
	 * Helper methods to use and implement by subclasses. 
	 ******************************************************************************************/
	
	/**
	 * Removes an existing child with the same name if there is one, then appends the new node as a child
	 */
	public XNode appendOrReplaceChild(XNode newChild) {
		// Only the first child with that name is removed. The new child goes at the end, not in
		// the old child's place.
		XIterator xi = getIterator(newChild.name(), "", "");
		if (xi.hasNext()) {
			XNode oldNode = xi.getNode();
			removeChild(oldNode);
		}
		return appendChild(newChild); 
	}

	// Serialization

	public String outerXmlFormatted() {
		return formatXml(this, 0, null, "\n");
	}

	public String outerXmlFormatted(String[] attrOrder, String newLineChar) {
		return formatXml(this, 0, attrOrder, newLineChar);
	}

	// ---------------------------------------------- XML with format ------------------------------------------------------------

	/**
	 * @return formatted xml like <name atribute="value"> ... child1.outterXml ... child2.outterXml </name>
	 */
	private String formatXml(XNode currentNode, int level, String[] attrOrder, String newLineChar) {
		// An empty line separator falls back to "\n". At level 2 the opening margin is "\n" plus
		// four spaces, so each element starts on its own line, indented two spaces per level.
		if (newLineChar.equals("")) newLineChar = "\n";
		StringBuilder openMargin = new StringBuilder(); openMargin.append(newLineChar);
		for(int i=0; i<level;i++) openMargin.append("  ");
		String closeMargin = openMargin.toString();
		// The top element gets no leading newline. An element with no children, or with a single
		// text child, also gets no closing margin, so it prints on one line as <a>text</a>.
		if (level == 0) openMargin = new StringBuilder();
		else {
			if (currentNode.isElement()) {
				int children = currentNode.childCount();
				if (children == 0) closeMargin = "";
				else {
					if (children == 1) {
						if (currentNode.firstChild().isText()) closeMargin = "";
					}
				}
			}
		}
		StringBuilder s = new StringBuilder();
		// Text is encoded and trimmed. Whitespace-only text between elements therefore adds
		// nothing to the indented output.
		if (currentNode.isText()) 
			s.append(XEncoding.encodeHtml(currentNode.value()).trim());
		else if (currentNode.isElement()) {
			s.append(openMargin.toString() + "<" + currentNode.name());
			if (attrOrder == null) s.append(currentNode.getAttributesString());
			else s.append(currentNode.getAttributesStringWithOrder(attrOrder));
			s.append(">");
		}
		else
			s.append(openMargin.toString() + "<" + currentNode.name() + ">");

		if (currentNode.hasChildNodes()) {
			XIterator xi = currentNode.getIterator();
			while(xi.hasNext()) 
				s.append(formatXml(xi.getNode(), level+1, attrOrder, newLineChar));
		}

		if (!currentNode.isText()) 
			s.append(closeMargin+"</" + currentNode.name() + ">");
		return s.toString();
	}

	/**
	 * Attributes named in attrOrder come first, in that order. The rest follow in TreeMap key
	 * order. For attributes b, id, a and order {"id"} the result is id, a, b. A name repeated in
	 * attrOrder is written once, because the entry is removed after use.
	 */
	public String getAttributesStringWithOrder(String[] attrOrder) {
		StringBuilder s = new StringBuilder();
		List attrs = getAttributesNameValue();
		TreeMap order = new TreeMap();
		for(int i=0; i<attrs.size(); i++) {
			String name =  ((String[])attrs.get(i))[0];
			String value =  ((String[])attrs.get(i))[1];
			order.put(name, " "+name+"=\""+XEncoding.encodeHtmlAttribute(value)+"\"");
		}
		for(int i=0; i<attrOrder.length; i++) {
			if (order.containsKey(attrOrder[i])) {
				s.append(order.get(attrOrder[i]));
				order.remove(attrOrder[i]);
			}
		}
		while (!ListUtil.isEmpty(order)) {
			s.append(order.get(ListUtil.getFirstKey(order).toString()));
			order.remove(ListUtil.getFirstKey(order).toString());
		}
		return s.toString();
	}

	public abstract String toXmlDocument();

	public abstract boolean equals(XNode other);

	/**
	 * Get the names of all the attributes of the element
	 */
	public abstract List getAttributes();

	public abstract String getAttributesString();

	/**
	 * Get all the attributes of the element expressed as a list of string[] with name (index 0 in the array) 
	 * and the value (index 1 in the array)
	 */
	public abstract List getAttributesNameValue();

	/**
	 * Devuelve un iterator, por defecto que salta los nodos vacios de texto que se usaban para
	 * mejorar la lectura del XML
	 * @return
	 */
	public XIterator getIterator() {
		return new XIterator(this);
	}

	public XIterator getIterator(boolean whitespaceAware) {
		return new XIterator(this, whitespaceAware);
	}

	public XIterator getIterator(String eName, String aName, String aValue) {
		return new XElementIterator(this, eName, aName, aValue);
	}

	public XHIterator getHIterator() {
		return new XHIterator(this);
	}

	/**
	 * returns true if there is no parent or the parent is the document
	 */
	public boolean isRoot() {
		XNode parent = parentNode();
		// A node whose parent is the document, such as the top element, counts as root.
		return (parent == null || parent.isDocument());
	}

	public XNode cloneNode(String rootElement) {
		XNode clon = cloneNode();
		// Wrapping the clone gives it a parent, so isRoot is false and it can be moved or renamed.
		XNode root = clon.ownerDocument().createElement(rootElement);
		root.appendChild(clon);
		clon = root.firstChild();
		return clon;
	}	

	/**
	 * Checks if it contains at least one of the elements from the list
	 */	
	public boolean containsElement(String[] elements) {
		XHIterator xhi = getHIterator();
		while(xhi.hasNext()) {
			XNode xn = xhi.getNode();
			if (xn.isElement()) {
				for(int i=0; i<elements.length; i++) 
					if (xn.name().equalsIgnoreCase(elements[i])) return true;
			}
		}
		return false;
	}	

	/**
	 * Returns the names of the child elements
	 */
	public List getElementAtributes() {
		List attrs = new ArrayList();
		XIterator xi = getIterator();
		while(xi.hasNext()) 
			if (xi.getNode().isElement()) attrs.add(xi.getNode().name());
		return attrs;
	}

	public String getElementAtribute(String name) {
		XIterator xi = getIterator(name, "", "");
		// Gives the text of the first child element with that name, or "" if there is none.
		if (xi.hasNext()) return xi.getNode().innerText();
		else return "";
	}

	/**
	 * Get a child node by name
	 */
	public XNode getChildByName(String name) {
		XIterator xi = getIterator();
		while(xi.hasNext()) 
			if (xi.getNode().isElement() && xi.getNode().name().equals(name)) return xi.getNode();
		return null;
	}


  public void removeChildByName(String name) {
  	XIterator xi = getIterator();
  	while(xi.hasNext()) 
  		if (xi.getNode().isElement() && xi.getNode().name().equals(name)) {
  			// Removing through the iterator lets the loop go on, so every matching child is
  			// removed.
  			xi.removeNode();
  		}
  }

	/**
	 * Mueve un nodo respecto a this
	 * Parametro where: -1 antes, 0 dentro (como ultimo hijo), +1 despues
	 */
	public XNode moveNodeTo(XNode toPush, int where) {
		// The root check runs before toPush is detached, so a rejected sideways move leaves the
		// tree unchanged. toPush must have a parent.
		if (isRoot() && (where == -1 || where == 1))
			throw new XmlException("XNode.moveNodeTo: A node can't be moved to the left/right of a root node");
		toPush.parentNode().removeChild(toPush);
		switch (where) {
			case -1: parentNode().insertBefore(toPush, this); break;
			case 0: appendChild(toPush); break;
			case 1: parentNode().insertAfter(toPush, this); break;
			default: throw new XmlException("XNode.moveNodeTo: Illegal option "+where+" only -1,0,+1");
		}
		return toPush;
	}

	/** 
	* pushDown. Moves the given node to be the last child of this node
	*/
	public XNode pushDown(XNode toPush) {
		return moveNodeTo(toPush, 0);
	}

	public void pushDownChildren(XNode toPush, boolean removeOriginal) {
    	while (toPush.hasChildNodes()) pushDown(toPush.firstChild());
    	if (removeOriginal && toPush.parentNode() != null) toPush.parentNode().removeChild(toPush);
	}

	public void pushDownChildren(XNode toPush) {
		pushDownChildren(toPush, true);
	}

	public XNode renameNode(String newName) {
		// A root has no parent element to take a sibling. The new element is inserted right after
		// this, takes all its children, and then this node is removed.
		if (isRoot())
			throw new XmlException("XNode.renameNode: a root node can't be renamed");
		addSiblingNode(newName, 1);
		XNode newNode = nextSibling();
		newNode.pushDownChildren(this);
		return newNode;
	}

	//************************************************ CREACION ********************************************************************************

	public XNode appendSiblingNode(XNode nNode, int where) {
		if (where == 1) return parentNode().insertAfter(nNode, this);
		else if (where == -1) return parentNode().insertBefore(nNode, this);
		else throw new XmlException("addSiblingNode: Parametro where incorrecto: " + where);
	}

	// Devuelve el nuevo nodo. Pueder ser izquierda (-1) o derecha (+1)
	public XNode addSiblingNode(String name, int where) {
		XNode nNode = ownerDocument().createElement(name);
		return appendSiblingNode(nNode, where);
	}

	// Devuelve el nuevo nodo
	public XNode addSiblingText(String text, int where) {
		XNode nNode = ownerDocument().createText(text);
		return appendSiblingNode(nNode, where);
	}

	// Devuelve el nuevo nodo
	public XNode addChildNode(String name) {
		XNode nNode = ownerDocument().createElement(name);
		return appendChild(nNode);
	}

	// Devuelve el nuevo nodo. La diferencia con addChildNode es que: si tiene hijos lo pone a la izquierda del primero, sino lo crea comoo hijo
	public XNode addFirstChildNode(String name) {
		// firstChild skips whitespace text, so the new element goes before the first
		// non-whitespace child.
		XNode first = firstChild(); 
		if (first == null) return addChildNode(name);
		else return first.addSiblingNode(name, -1);
	}	
	
	//************************************************ NAVEGACION ********************************************************************************
	
        // Devuelve el siguiente (>0) o anterior (<0) sibling del nodo. Si no existe, devuelve null
        public XNode safeSibling(int numPositions) {
        	XNode sibling = this;
        	if (numPositions != 0) {
        		// Steps |numPositions| times, so -2 means two previous siblings. Once a step finds
        		// no sibling the result stays null. Zero returns this node.
        		int shift = numPositions > 0 ? numPositions : 0 - numPositions;
                for(int i=0; i<shift; i++) {
                	if (sibling != null) sibling = (numPositions > 0) ? sibling.nextSibling() : sibling.previousSibling();
                }
        	}
		return sibling;
        }

        public String safeSiblingName(int numPositions) {
        	XNode sibling = safeSibling(numPositions);
		if (sibling == null) return "";
		else return sibling.name();
	}

        public static XNode getFirstParent(XNode root, XNode node, String[] elements) {
		// The check includes node itself and is made before the root test, so a matching root is
		// returned. node must lie under root, or the walk runs past it.
		if (nodeNameIsIn(node, elements)) return node;
		if (node.equals(root)) return null;
		return getFirstParent(root, node.parentNode(), elements);
	}

        public static XNode getFirstChildElement(XNode node, String[] elements) {
        	// Depth-first, in document order. node itself is tested before its children.
        	if (node.isText()) return null;
		if (nodeNameIsIn(node, elements)) return node;
		XIterator xi = node.getIterator();
		while(xi.hasNext()) {
			XNode ret = getFirstChildElement(xi.getNode(), elements);
			if (ret != null) return ret;
		}
		return null;
	}	

	/**
	 * Search for first sibling in the order of appearance 
	 */
        public XNode getFirstSiblingElement(XNode node, String[] elements) {
        	// Only the two immediate neighbours are checked, the previous one first. The node this
        	// method is called on is not used.
        	if (node.isText()) return null;
        	if (node.previousSibling() != null && node.previousSibling().isElement() && nodeNameIsIn(node.previousSibling(), elements)) return node.previousSibling(); 
		if (node.nextSibling() != null && node.nextSibling().isElement() && nodeNameIsIn(node.nextSibling(), elements)) return node.nextSibling();
		return null;
	}	

        private static boolean nodeNameIsIn(XNode xn, String[] target) {
		for(int i=0; i<target.length; i++)
			if (xn.name().equalsIgnoreCase(target[i])) return true;
		return false;
	}
	
	// Utilizado para hacer una copia formateada
	public XNode cloneWithFormat() {
		// A "\n" text node goes before every element except the first node the iterator yields.
		// Only the copy changes.
		XNode xClon = cloneNode();
		XHIterator xhi = xClon.getHIterator();
		boolean first = true;
		while(xhi.hasNext()) {
			if (xhi.getNode().isElement() && !first) xhi.getNode().addSiblingText("\n", -1);
			first = false;
		}
		return xClon;
	}
	
	public boolean deepEquals(XNode to) {
		// Both trees are walked in parallel, so they must yield the same nodes in the same order.
		// Attributes are compared by count and by lookup, so their order does not matter.
		if (!name().equals(to.name())) return false;
		XHIterator xi1 = getHIterator();
		XHIterator xi2 = to.getHIterator();
		while(xi1.hasNext()) {
			if (!xi2.hasNext()) return false;            
			XNode n1 = xi1.getNode();               	
			XNode n2 = xi2.getNode();               	
			if (n1.isText()) {
				if (!n2.isText()) return false;
				if (!n1.value().equals(n2.value())) return false; 
			}
			else if (n1.isElement()) {
				if (!n2.isElement()) return false;
					if (!n1.name().equals(n2.name())) return false;
                                        List a1 = n1.getAttributesNameValue();
                                        List a2 = n2.getAttributes();
					if (a1.size() != a2.size()) return false;
					for(int i=0; i<a1.size(); i++) {
						String atname =  ((String[])a1.get(i))[0];
						String atvalue =  ((String[])a1.get(i))[1];
						if (!n2.getAttribute(atname).equals(atvalue)) return false;
					}
			}
		}
		// The other node must not have more nodes left
		if (xi2.hasNext()) return false;
		return true;
	}	
}
