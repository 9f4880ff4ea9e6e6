/*
 * Loads a rule XML document from a node, a file or a string, and indexes what its root contains.
 * It records the summary section, the rules section, the sql, parsedsql and error text, and the
 * rule type. The rule type is mutation when a mutants section is found and full predicate when an
 * fpcrules section is found. Accessors expose the rules root, a rule count and a coverage
 * percentage taken from the summary. getRulesHtml renders the whole document as HTML: tags are
 * escaped and wrapped in spans, text keeps its spacing, and an sql element is shown as a diff
 * against the last parsedsql text rendered.
 */
package in2test.sql.runner;

import in2test.application.common.In2testConfig;
import in2test.util.Diffs;
import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.Str;
import in2test.util.xml.ContainerXml;
import in2test.util.xml.XEncoding;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.io.StringWriter;

public class SQLRuleXml extends ContainerXml 
{
	/**
	 * Stays null, and rType stays UNKNOWN, when neither a mutants nor an fpcrules child is found.
	 */
	protected XNode rRoot = null;
	protected XNode sRoot = null;
	protected int rType = -1;
	protected String elementName = "";
	
	protected static final String SUMMARY_NAME = "summary";
	protected class RuleType
	{
		public static final int UNKNOWN = -1;
		public static final int MUTATION = 1;
		public static final int FULLPREDICATE = 2;
	}
	
	/* Fields */
	protected String sql = "";
	protected String parsedsql = "";
	protected String error = "";

	public SQLRuleXml(XNode xn)
	{
		super(xn, In2testConfig.getVersion(), !In2testConfig.isProductionEnvironment());

		/* Initialize rules */
		initializeRuleXml();
	}

	public SQLRuleXml(String source, boolean isFile)
	{
		super(isFile ? Fil.read(source) : source, In2testConfig.getVersion(), !In2testConfig.isProductionEnvironment());

		/* Initialize rules */
		initializeRuleXml();
	}
	
	/**
	 * Needs mainRoot, which the superclass constructor builds before this runs. Unknown tags are
	 * skipped. If a tag appears twice, the later node or text replaces the earlier one.
	 */
	private void initializeRuleXml()
	{
		XIterator xi = mainRoot.getIterator();
		while(xi.hasNext())
		{
			String tagName = xi.getNode().name();
			if(tagName.equals(SUMMARY_NAME))
			{
				sRoot = xi.getNode();
				continue;
			}
			if(tagName.equals("mutants"))
			{
				rType = RuleType.MUTATION;
				rRoot = xi.getNode();
				elementName = "mutant";
				continue;			
			}
			if(tagName.equals("fpcrules"))
			{
				rType = RuleType.FULLPREDICATE;
				rRoot = xi.getNode();				
				elementName = "fpcrule";
				continue;			
			}
			if(tagName.equals("sql"))
			{
				sql = xi.getNode().innerText();
				continue;
			}
			if(tagName.equals("parsedsql"))
			{
				parsedsql = xi.getNode().innerText();
				continue;
			}
			if(tagName.equals("error"))
			{
				error = xi.getNode().innerText();
				continue;
			}
		}
	}

	public XNode getRulesRoot()
	{
		return rRoot;
	}
	
	/**
	 * Needs a rules section, because rRoot is null without one.
	 */
	public XIterator getIterator()
	{
		return rRoot.getIterator();
	}

	/**
	 * Reads the sql attribute of the node the iterator is currently on.
	 */
	public String getSQL(XIterator xi)
	{
		return xi.getNode().getElementAtribute("sql");
	}


	public XNode getSummarySection()
	{
		return getSection(SUMMARY_NAME);
	}

	/**
	 * Returns zero for a document without a rules section. Otherwise it returns every child of
	 * that section.
	 */
	public int getRuleCount()
	{
		XNode xRules = getRulesRoot();
		if(xRules == null)
			return 0;
		return xRules.childCount();
	}

	/**
	 * Returns the literal "#.#" when there is no summary. Otherwise Str.ratio combines the
	 * summary's dead and count attributes with a scale of 100 and the #.# pattern.
	 */
	public String getPercentCoverage()
	{
		XNode summary = getSummarySection();
		
		String percent = "#.#";
		
		if(summary != null)
			percent = Str.ratio(summary.getAttribute("dead"), summary.getAttribute("count"), 100, 100, "#.#"); 
		
		return percent;
	}
	/**
	 * Only mutation documents are rendered. Any other rType throws before any output is written.
	 */
	public String getRulesHtml()
	{
		if(this.rType != RuleType.MUTATION)
			throw new In2testException("SQLRuleXml.getRulesHtml",
				"Only mutation rules are supported");

		StringWriter sw = new StringWriter();
		sw.write("<html>");
		sw.write(Diffs.getDiffsStyles());
		getRulesHtml(sw, mainRoot);
		sw.write("</html>");
		
		return sw.toString();
	}
	
	/**
	 * Shared across the recursive calls. Once a parsedsql element has been rendered, later sql
	 * elements are shown as a diff against its text. Before that, they are rendered as ordinary
	 * children.
	 */
	private String parsedSqlForHtml = "";
	private static final String BEGIN_TAG = "<span class=\"element\">";
	private static final String END_TAG = "</span>";
	
	private void getRulesHtml(StringWriter sw, XNode node)
	{
		if(node.isText())
			textToHtml(sw, node.innerText());
		else if(node.isElement())
		{
			String attr = node.getAttributesString();
			
			// Elements with no child nodes are written as one self-closing tag.
			if(node.hasChildNodes(true))
			{
				sw.write(BEGIN_TAG);
				elementToHtml(sw, "<" + node.name() + attr + ">");
				sw.write(END_TAG);
				
				if(node.name().equals("parsedsql"))
				{
					// The text is stored before it is rendered, so a later sql sibling can diff
					// against it.
					parsedSqlForHtml = node.innerText();
					textToHtml(sw, parsedSqlForHtml);
				}
				else if(node.name().equals("sql") && (! parsedSqlForHtml.equals("")))
				{
					Diffs df = new Diffs();
					// The parsed SQL is passed as the first text and this element's text as the
					// second.
					String newSql = df.getDiffsHtml(parsedSqlForHtml, node.innerText());
					sw.write(newSql);
				}
				else
				{
					XIterator iterator = node.getIterator(true);
					while(iterator.hasNext())
					{
						getRulesHtml(sw, iterator.getNode());
					}
				}
				sw.write(BEGIN_TAG);
				elementToHtml(sw, "</" + node.name() + ">");
				sw.write(END_TAG);
			}
			else
			{
				sw.write(BEGIN_TAG);
				elementToHtml(sw, "<" + node.name() + attr + " />");
				sw.write(END_TAG);
			}
		}
	}

	private void elementToHtml(StringWriter sw, String xml)
	{
		sw.write(XEncoding.encodeHtml(xml));		
	}
	
	/**
	 * Works one character at a time. A space becomes two &nbsp; and a tab becomes eight. Each
	 * line-break character gets a <br> and is then kept. Anything else is HTML-encoded. For
	 * example, "a b" becomes "a&nbsp;&nbsp;b".
	 */
	private void textToHtml(StringWriter sw, String text)
	{
		for(int i=0 ; i<text.length() ; i++)
		{
			String c = text.substring(i,i+1);
			if(c.equals(" "))
				sw.write("&nbsp;&nbsp;");
			else if(c.equals("\f")) // form feed
				sw.write("<br>\f");
			else if(c.equals("\n")) // new line
				sw.write("<br>\n");
			else if(c.equals("\r")) // carriage return
				sw.write("<br>\r");
			else if(c.equals("\t")) // tab
				sw.write("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			else
				sw.write(XEncoding.encodeHtml(c));
		}
	}

	/**
	 * Besides the superclass cleanup, this drops the section references and empties the text
	 * fields.
	 */
	public void close()
	{
		super.close();
		rRoot = null;
		sRoot = null;
		/* Fields */
		sql = "";
		parsedsql = "";
		error = "";
	}
}
