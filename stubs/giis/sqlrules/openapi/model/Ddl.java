/*
 * Stand-in for the schema model of the rule service's library (giis.sqlrules.openapi.model), which
 * is not fetched: a plain data class with the members in2test.sql.schema.SQLSchema calls.
 */
package giis.sqlrules.openapi.model;

/**
 * A DDL statement of a table: the command (create, drop) and its SQL.
 */
public class Ddl {
	private String command = "";
	private String sql = "";

	public String getCommand() {
		return command;
	}
	public String getSql() {
		return sql;
	}
}
