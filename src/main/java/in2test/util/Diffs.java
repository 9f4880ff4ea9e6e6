package in2test.util;

import giis.visualassert.VisualAssert;

/**
 * Extends VisualAssert only to reuse its getHtmlDiffs output.
 */
public class Diffs extends VisualAssert {

	private static final String DELETED  = ".deleted {background-color: red; text-decoration: line-through;} ";
	private static final String INSERTED = ".inserted {background-color: yellow; text-decoration: underline;} ";
	private static final String ELEMENT  = ".element {color: blue;} ";

  /**
   * This method receives two strings and generates HTML code that highlights the differences between
   * them by underlining/striking out, in order to use it with REST and API tests. The VisualAssert
   * library is used.
   * Here you have an example on how to use it, storing the result in a Html file that you can open in a browser.
			String expected = response.getHeaders().toString();
			String actual = TestContextRegistry.retrieve("lastResponseHeaders").toString();
			String htmlCode = new in2test.util.Diffs().getDiffsHtml(expected,actual);
			Fil.write("src/test/resources/output/diffs.html", htmlCode);
   *
   * @param strOriginal (expected) string
   * @param strChanged (actual) string
   * @return html code with differences between strings
   */
  public String getDiffsHtml(String strOriginal, String strChanged) {
    // The first argument is the original, so text found only in expected shows as deleted and text
    // found only in actual shows as inserted.
    return "<html><head><title>Visual comparison</title>"+ 
           getDiffsStyles() + "</head><body>" +
           replaceStyles( getHtmlDiffs(strOriginal, strChanged) ) +
           "</body></html>";
  }

  /**
   * Matches the exact inline style text of the generated ins/del tags; tags with any other
   * attribute text pass through unchanged and keep their inline colours.
   */
  private String replaceStyles(String html) {
    String diffHtml = html;
    diffHtml = diffHtml.replace("<ins style=\"background:#e6ffe6;\">", "<span class=\"inserted\">");
    diffHtml = diffHtml.replace("</ins>", "</span>");
    diffHtml = diffHtml.replace("<del style=\"background:#ffe6e6;\">", "<span class=\"deleted\">");
    diffHtml = diffHtml.replace("</del>", "</span>");
    return diffHtml;
  }

  /**
   * Class names here must match the span classes written by replaceStyles.
   */
  public static String getDiffsStyles() {
    return "<style>" + DELETED + INSERTED + ELEMENT + "</style>";
  }

}
