package in2test.util.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XML document: parses XML text and creates the nodes that are then attached to its tree.
 */
public class XDocument extends XDomNode {

	// DocumentBuilder is not thread-safe: one per thread
	private static final ThreadLocal<DocumentBuilder> builder = new ThreadLocal<DocumentBuilder>() {
		@Override
		protected DocumentBuilder initialValue() {
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				throw new XmlException("XDocument: " + e.getMessage());
			}
		}
	};

	public XDocument() {
		super(builder.get().newDocument());
	}

	protected XDocument(Document doc) {
		super(doc);
	}

	protected static Document parse(String xml) {
		try {
			DocumentBuilder db = builder.get();
			db.setErrorHandler(null);
			return db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new XmlException("XDocument.loadXml: " + e.getMessage());
		}
	}

	/**
	 * Replaces the content of this document with the parsed xml
	 */
	public void loadXml(String xml) {
		node = parse(xml);
	}

	public XNode createElement(String name) {
		Document doc = (Document) node;
		synchronized (doc) {
			return wrap(doc.createElement(name));
		}
	}

	public XNode createText(String text) {
		Document doc = (Document) node;
		synchronized (doc) {
			return wrap(doc.createTextNode(text));
		}
	}
}
