package in2test.sql.query.io;

import in2test.util.xml.XNode;

/**
 * Static auxiliary methods to manage alias in SQL queries from XML tree nodes
 */
public class SQLAlias {
	/**
	 * Checks if the XML node has a sibling with a brother that maps a SQL alias (must follow an expression, a table or
	 * column...)
	 * 
	 * @param n an XML node
	 * @return true is the node has a sibling representing an alias
	 */
	public static boolean hasAlias(XNode n) {
		// Without a following sibling there is nowhere for an alias to be.
		if (n.nextSibling() == null) {
			return false;
		}
		// check if OVER clause
		if (SQLKeyword.key(n.nextSibling()).is("over")) {
			// An OVER clause may sit between the expression and its alias, so it is skipped before
			// looking for the alias.
			n = n.nextSibling();
		}
		// no siblings
		if (n.nextSibling() == null) {
			return false;
		}
		// check if next sibling is an alias node
		SQLKeyword kAlias = SQLKeyword.key(n.nextSibling());
		return kAlias.isAlias();
	}

	/**
	 * Returns the SQL alias name to an XML node or the empty string if the node has no alias
	 * 
	 * @param n an XML node
	 * @return the SQL alias name to an XML node or the empty string if the node has no alias
	 */
	public static String getAlias(XNode n) {
		if (hasAlias(n)) {
			// check if OVER clause
			if (SQLKeyword.key(n.nextSibling()).is("over")) {
				n = n.nextSibling();
			}
			// The same OVER skip is repeated because hasAlias does not hand back the moved node.
			// The name is the trimmed first child of the alias node.
			return SQLKeyword.key(n.nextSibling().firstChild()).getName().trim();
		} else {
			return "";
		}
	}

	/**
	 * Sets the SQL alias name on an XML node, creating the alias if necessary
	 * 
	 * @param n an XML node
	 * @param withAs if the alias must translate to SQL with or without the 'as' clause
	 * @param alias the alias name
	 */
	public static void setAlias(XNode n, boolean withAs, String alias) {
		// check if OVER clause: the alias goes after it
		if (n.nextSibling() != null && SQLKeyword.key(n.nextSibling()).is("over")) {
			n = n.nextSibling();
		}
		if (!hasAlias(n)) {
			// A new alias node is created only when none exists, so an existing alias keeps its AS
			// or no-AS form and only its text changes.
			n.addSiblingNode(withAs ? SQLKeyword.KW_ALIAS_AS : SQLKeyword.KW_ALIAS_NOAS, 1);
		}
		n.nextSibling().setInnerText(alias);
	}

}
