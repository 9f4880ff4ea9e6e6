/*
 * Stand-in for the schema model of the rule service's library (giis.sqlrules.openapi.model), which
 * is not fetched: a plain data class with the members in2test.sql.schema.SQLSchema calls.
 */
package giis.sqlrules.openapi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A database schema: the DBMS, its catalog and schema and its tables.
 */
public class DbSchema {
	private String dbms = "";
	private String catalog = "";
	private String schema = "";
	private List<DbTable> tables = new ArrayList<DbTable>();

	public String getDbms() {
		return dbms;
	}
	public void setDbms(String dbms) {
		this.dbms = dbms;
	}
	public String getCatalog() {
		return catalog;
	}
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
	public String getSchema() {
		return schema;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	public List<DbTable> getTables() {
		return tables;
	}
}
