/*
 * Converts and cleans strings one character at a time. It turns the escape texts backslash-r,
 * backslash-n and backslash-t into real control characters, converts LF line endings to CRLF and
 * back, removes control characters or code points that XML does not allow, and cuts text down to a
 * length limit. The methods are independent static helpers, and the escape and line-ending
 * conversions return null or empty input unchanged.
 */
package in2test.util;

public class Chars {
	
	public static final String CR  = "\r";
	public static final String LF  = "\n";
	public static final String TAB = "\t";
	public static final String CRLF = "\r\n";
	public static final String NEW_LINE = CRLF;
	public static final String JAVA_NEW_LINE = LF;
	public static final String BACK_SLASH = "\\";

	public static int asc(String c) {
		// Returns the UTF-16 code of the first character, so an empty string throws
		// StringIndexOutOfBoundsException.
		return c.charAt(0);
	}

	
	public static String replaceEscapeToControlChars(String s) {
		if (s==null) return s;
		if (s.equals("")) return s;
		s = Str.replace(s,"\\r","\r");
		s = Str.replace(s,"\\n","\n");
		s = Str.replace(s,"\\t","\t");
		return s;
	}
	
	/**
	 * Changes each LF into CRLF, so "a\nb" becomes "a\r\nb".
	 */
	public static String replaceEscapeNewLineToControlChars(String s) {
		if (s==null) return s;
		if (s.equals("")) return s;
		return Str.replace(s,"\n","\r\n");
	}
	
	public static String replaceControlCharsNewLineToEscape(String s) {
		if (s==null) return s;
		if (s.equals("")) return s;
		return Str.replace(s,"\r\n","\n");
	}
	
	
	/**
	 * Remove control characters (usually special characters without character
	 * representation)
	 * 
	 * @param str String
	 * @return string without special characteres
	 */
	public static String removeControlChars(String str) {
		StringBuilder buf = new StringBuilder();
		for(int i=0; i<str.length(); i++) {
			char c = str.charAt(i);
			if (!isISOControl(c)) buf.append(c);
		}
		return buf.toString();
	}
	
	
	private static boolean isISOControl(char c) {
		// Covers the C0 range 0x00-0x1F, plus DEL and the C1 range 0x7F-0x9F, so tab, CR and LF
		// are removed as well.
		return (c >= 0x00 && c <= 0x1F) || (c>=0x7F && c<=0x9F);
	}
	
	public static String stripNonValidXMLCharacters(String in) {
    // Strip all non-valid Unicode characters
    StringBuilder out = new StringBuilder(); // Used to hold the output.
    int current; // Used to reference the current code point.
    if (in == null || ("".equals(in))) return ""; // vacancy test.
    // Steps by code point, so a surrogate pair such as U+1F600 advances i by 2 and is kept or
    // dropped as a whole.
    for (int i = 0; i < in.length(); i += Character.charCount(current)) {
        current = in.codePointAt(i); // NOTE: No IndexOutOfBoundsException caught here; it should not happen.
        if ((current == 0x9) ||
            (current == 0xA) ||
            (current == 0xD) ||
            ((current >= 0x20) && (current <= 0xD7FF)) ||
            ((current >= 0xE000) && (current <= 0xFFFD)) ||
            ((current >= 0x10000) && (current <= 0x10FFFF))) {
          out.appendCodePoint(current);
        }
    }
    return out.toString();
	}	
	
	public static String truncateTo(String txt, int sizeLimit) {
		// For example, ("abcdef", 3) gives "abc". A limit at or above the length returns txt
		// unchanged, and a negative limit on a non-empty string makes substring throw.
		if (txt.length()>sizeLimit) return txt.substring(0,sizeLimit);
		return txt;
	}
}
