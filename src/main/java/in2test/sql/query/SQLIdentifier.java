/*
 * Holds an SQL name with an optional alias, filled from text or an XML node and rendered back as
 * text or XML nodes. The node constructor reads the node's text and an alias sibling after it, and
 * splits the text itself only when no alias was found. The alias keyword field holds "alias" when
 * AS was written, and both renderers use it to choose their output form.
 */
package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;
import in2test.util.schema.ids.StrQuoted;
import in2test.util.xml.XDocument;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

/**
 * This class encapsulates the name of an identifier with a potential alias.
 */
public class SQLIdentifier {
	private String name = "";
	private String aliasName = "";
	private String aliasKeyword = "";

	public SQLIdentifier(String name, boolean hasAs, String alias) {
		super();
		this.name = name;
		this.aliasName = alias;
		// The marker "alias" records that AS was present.
		this.aliasKeyword = hasAs?"alias":"";
	}

	public SQLIdentifier(XNode node) {
		fillFromXNode(node);
		if (!this.hasAlias())
			fillFromString(node.innerText());
	}
	
	public SQLIdentifier(String txt) {
		fillFromString(txt);
	}
	
	private void fillFromXNode(XNode node) {
		this.name = node.innerText();
		if (node.nextSibling()!=null) {
			SQLKeyword key = SQLKeyword.key(node.nextSibling());
			if (key.isAlias()) {
				this.aliasName = node.nextSibling().innerText();
				this.aliasKeyword = key.getName();
			}
		}
	}
	
	private void fillFromString(String txt) {
		final String[] names = StrQuoted.splitQuotedWords(txt);
		// A single word keeps the whole input text as the name.
		if (names.length==1)
			this.name = txt;
		else {
			
			int namesToUse = names.length-1;
			this.aliasName = names[namesToUse];
			// For "orders AS o", names is [orders, AS, o], so the alias is o, AS is dropped and
			// the name becomes "orders".
			if (namesToUse>1 && names[namesToUse-1].trim().equalsIgnoreCase("AS")) {
				namesToUse--;
				this.aliasKeyword = "alias";
			}
			for (int i=0; i<namesToUse; i++)
				this.name = (i>0?this.name + " ":"") + names[i];
		}
	}

	public boolean hasAlias() {
		return !aliasName.equals("");
	}

	public String getName() {
		return this.name;
	}
	
	public String getAlias() {
		return this.aliasName;
	}
	
	public String getNameWithAlias() {
		String ret = this.name;
		if (!aliasName.equals(""))
			if (aliasKeyword.equals("alias"))
				ret += " AS " + this.aliasName;
			else
				ret += " " + this.aliasName;
		return ret;
	}
	
	@Override
	public String toString() {
		return getNameWithAlias();
	}

	public XNodeList toXNodeList(XDocument doc) {
		XNodeList xList = new XNodeList();
		XNode xName = doc.createText(this.name);
		xList.add(xName);
		if (hasAlias()) {
			XNode xAlias;
			// The element name keeps whether AS was written.
			if (aliasKeyword.equals("alias"))
				xAlias = doc.createElement("alias");
			else
				xAlias = doc.createElement("aliasnoas");
			xAlias.setInnerText(this.aliasName);
			xList.add(xAlias);
		}
		return xList;
	}
}
