package in2test.sql.query;

import in2test.sql.query.io.SQLAlias;
import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLWriter;
import in2test.util.xml.XNode;

public class SQLField {
	
	/** Field node. */
	private XNode fieldNode = null;

	/**
	 * Constructor.
	 * 
	 * @param fieldNode
	 *            field or aggregate node
	 */
	public SQLField(XNode fieldNode) {
		this.fieldNode = fieldNode;
	}

	public static SQLField field(XNode fieldNode) {
		return new SQLField(fieldNode);
	}

	public String toString() {
		return SQLWriter.getSQL(fieldNode);
	}

	/**
	 * Retrieves the field node.
	 * 
	 * @return field or aggregate node
	 */
	public XNode getFieldNode() {
		return fieldNode;
	}

	/**
	 * Tests if it is a field name, ignoring special references, i.e. ":name",
	 * "$name" or "?".
	 * 
	 * @return <code>true</code> if this is a field name, <code>false</code>
	 *         otherwise
	 */
	public boolean isFieldName() {
		if (!fieldNode.isText())
			return false;
		// Blank text is rejected first, so charAt(0) always has a character.
		if (fieldNode.innerText().trim().length() == 0)
			return false;
		// field names start with a letter or a double quote
		char c = fieldNode.innerText().trim().charAt(0);
		// Numbers, string literals and parameter marks such as ":", "$" or "?" are rejected, while
		// "a.fld1" and "\"Name\"" pass.
		return Character.isLetter(c) || c == '"';
	}

	/**
	 * Tests if it is an aggregate name.
	 * 
	 * @return <code>true</code> if this is an aggregate name,
	 *         <code>false</code> otherwise
	 */
	public boolean isAggregate() {
		if (fieldNode.isText())
			return false;
		SQLKeyword key = SQLKeyword.key(fieldNode);
		// "countx" is accepted in addition to the KW_AGGREGATE keywords.
		return key.is(SQLKeyword.KW_AGGREGATE) || key.is("countx");
	}

	/**
	 * Tests if it is a parameter name, ie ":name", "$name" or "?".
	 * 
	 * @return <code>true</code> if this is a parameter name, <code>false</code>
	 *         otherwise
	 */
	public boolean isParameterName() {
		if (!fieldNode.isText())
			return false;
		if (fieldNode.innerText().trim().length() == 0)
			return false;
		char c = fieldNode.innerText().trim().charAt(0);
		// Only the first non-blank character is looked at, so ":p", "$p" and "?" all count.
		return c == ':' || c == '$' || c == '?';
	}

    /**
     * Tests if the field is renamed, ie it has an alias.
     * 
     * @return <code>true</code> if the field is renamed,
     * <code>false</code> otherwise
     */
    public boolean hasAlias() {
        return (SQLAlias.hasAlias(fieldNode));
    }
    
    /**
     * Retrieves the new name of a field.
     * 
     * @return String with the new name of the field
     */  
    public String getAlias() {
       return (SQLAlias.getAlias(fieldNode));
    }
    
    /**
     * Sets the new name of a field.
     * 
     * @param withAs boolean that indicates if the field will have "AS" or not
     * @param alias alias used to rename the field
     */    
    public void setAlias(boolean withAs, String alias) {
        SQLAlias.setAlias(fieldNode, withAs, alias);
    }
}
