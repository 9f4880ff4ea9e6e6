/*
 * Stand-in for the schema model of the rule service's library (giis.sqlrules.openapi.model), which
 * is not fetched: a plain data class with the members in2test.sql.schema.SQLSchema calls.
 */
package giis.sqlrules.openapi.model;

/**
 * A check constraint of a table: the column it refers to and the constraint.
 */
public class DbCheck {
	private String column = "";
	private String constraint = "";

	public String getColumn() {
		return column;
	}
	public String getConstraint() {
		return constraint;
	}
}
