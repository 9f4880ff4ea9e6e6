package in2test.util.xml;

/**
 * Error handling XML: a malformed document or an illegal operation on its nodes.
 */
public class XmlException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XmlException(String message) {
		super(message);
	}
}
