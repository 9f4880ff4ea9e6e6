package in2test.util.xml;

/**
 * Iterates over the child elements with a given name and, if aName is not empty, with the
 * attribute aName equal to aValue.
 */
public class XElementIterator extends XIterator {

	private String eName;
	private String aName;
	private String aValue;

	public XElementIterator(XNode parent, String eName, String aName, String aValue) {
		super(parent);
		this.eName = eName;
		this.aName = aName;
		this.aValue = aValue;
	}

	@Override
	protected boolean accept(XNode n) {
		return n.isElement() && n.name().equals(eName)
				&& (aName.equals("") || n.getAttribute(aName).equals(aValue));
	}
}
