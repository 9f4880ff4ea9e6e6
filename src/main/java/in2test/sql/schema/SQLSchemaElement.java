/*
 * Base for schema tables and columns: holds a trimmed primary name plus optional secondary and
 * language-tagged alternative names, and declares the type tests, comparison, writing and indexing
 * that subclasses implement.
 */
package in2test.sql.schema;

import in2test.util.schema.SchemaWriter;

public abstract class SQLSchemaElement
{

    private String elementName;

    private String secondaryName = "";

    private String alternativeName = "";

    private String alternativeLang = "";

    public String name()
    {
	return elementName;
    }

    /**
     * Falls back to the primary name. "es" selects the secondary name when it is set, and a
     * matching alternative language overrides both, so with alternative ("es", X) and secondary Y,
     * name("es") returns X.
     */
    public String name(String lang)
    {
	String nam = name();
	
	if (!secondaryName.equals("") && "es".equals(lang))
	    nam = secondaryName;

	if (!alternativeLang.equals("") && !alternativeName.equals("")
        && alternativeLang.equals(lang))
	    nam = alternativeName;
	
	return nam;
    }

    public final void setName(String nam)
    {
	elementName = nam.trim();
    }

    public final void setSecondaryName(String nam)
    {
	secondaryName = nam.trim();
    }

    public final void setAlternativeName(String lang, String nam)
    {
	alternativeLang = lang.trim();
	alternativeName = nam.trim();
    }

    public String getAlternativeLang()
    {
	return alternativeLang;
    }

    /**
     * Only the secondary and alternative names count; the alternative language alone does not.
     */
    public boolean hasAlternativeNames()
    {
	return !"".equals(secondaryName) || !"".equals(alternativeName);
    }

    public abstract boolean isSQLTable();
    public abstract boolean isSQLColumn();
    public abstract String fullName();
    public abstract boolean equals(SQLSchemaElement el);
    public abstract void write(SchemaWriter s);

    public String toString() 
    { 
	return name(); 
    }

    public abstract void addToIndex(SQLCollectionIndex index);
}
