/*
 * Stand-in for the VisualAssert library (giis.visualassert), which is not fetched: only the
 * member in2test.util.Diffs uses, handing on to diff-match-patch.
 */
package giis.visualassert;

import java.util.LinkedList;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

public class VisualAssert {

	/**
	 * Html of the differences between expected and actual: ins and del tags with inline styles.
	 */
	public String getHtmlDiffs(String expected, String actual) {
		DiffMatchPatch dmp = new DiffMatchPatch();
		LinkedList<DiffMatchPatch.Diff> diffs = dmp.diffMain(expected, actual);
		dmp.diffCleanupSemantic(diffs);
		return dmp.diffPrettyHtml(diffs);
	}
}
