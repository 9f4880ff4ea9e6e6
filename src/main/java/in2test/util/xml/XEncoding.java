package in2test.util.xml;

/**
 * Encoding of text to be written inside XML or HTML.
 */
public class XEncoding {

	/**
	 * Encodes the characters with meaning in the markup: &amp; &lt; &gt;
	 */
	public static String encodeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * As encodeHtml, and also the quotes, for attribute values
	 */
	public static String encodeHtmlAttribute(String s) {
		return encodeHtml(s).replace("\"", "&quot;").replace("'", "&#39;");
	}
}
