/*
 * Stand-in for the schema model of the rule service's library (giis.sqlrules.openapi.model), which
 * is not fetched: a plain data class with the members in2test.sql.schema.SQLSchema calls.
 */
package giis.sqlrules.openapi.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A table or view: its name, type (table, view...), columns, check constraints, DDL and the
 * extended attributes (identity, esname, enname...).
 */
public class DbTable {
	private String name = "";
	private String tabletype = "table";
	private List<DbColumn> columns = new ArrayList<DbColumn>();
	private List<DbCheck> checks = new ArrayList<DbCheck>();
	private List<Ddl> ddls = new ArrayList<Ddl>();
	private Map<String, String> extended = new TreeMap<String, String>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getTabletype() {
		return tabletype;
	}
	public void setTabletype(String tabletype) {
		this.tabletype = tabletype;
	}
	public List<DbColumn> getColumns() {
		return columns;
	}
	public List<DbCheck> getChecks() {
		return checks;
	}
	public List<Ddl> getDdls() {
		return ddls;
	}
	public Map<String, String> getExtended() {
		return extended;
	}
}
