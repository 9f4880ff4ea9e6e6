package in2test.util.xml;

/**
 * Base of the objects whose content is an XML document with named sections (the child elements
 * of its root), such as the rules and their results.
 */
public class ContainerXml {

	protected XNode mainRoot;
	protected String version;
	protected boolean debug;

	/**
	 * Wraps the root as it is (not a copy): changes made through the container reach the caller's tree
	 */
	protected ContainerXml(XNode root, String version, boolean debug) {
		this.mainRoot = root;
		this.version = version;
		this.debug = debug;
	}

	protected ContainerXml(String xml, String version, boolean debug) {
		this(XNode.newDocument(xml), version, debug);
	}

	/**
	 * First child element with that name, null if there is none
	 */
	public XNode getSection(String name) {
		XIterator xi = mainRoot.getIterator(name, "", "");
		return xi.hasNext() ? xi.getNode() : null;
	}

	/**
	 * Text of the section, "" if there is none
	 */
	public String getSectionText(String name) {
		return mainRoot.getElementAtribute(name);
	}

	public XNode toXNode() {
		return mainRoot;
	}

	public String toXml() {
		return mainRoot.outerXml();
	}

	/**
	 * Version of the application or, if fromDocument, the one written in the document root, if any
	 */
	public String getVersion(boolean fromDocument) {
		if (fromDocument && !mainRoot.getAttribute("version").equals(""))
			return mainRoot.getAttribute("version");
		return version;
	}

	public void close() {
		mainRoot = null;
	}
}
