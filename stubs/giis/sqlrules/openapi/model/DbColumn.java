/*
 * Stand-in for the schema model of the rule service's library (giis.sqlrules.openapi.model), which
 * is not fetched: a plain data class with the members in2test.sql.schema.SQLSchema calls.
 */
package giis.sqlrules.openapi.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * A column: name, data type, size ("p" or "p,s"), key and notnull ("true", "false" or ""),
 * referenced column (table.column), checkin values and the extended attributes (enname,
 * checkindesc, checkmin, checkmax...).
 */
public class DbColumn {
	private String name = "";
	private String datatype = "";
	private String size = "";
	private String key = "";
	private String notnull = "";
	private String fk = "";
	private String checkin = "";
	private Map<String, String> extended = new TreeMap<String, String>();

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDatatype() {
		return datatype;
	}
	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getNotnull() {
		return notnull;
	}
	public void setNotnull(String notnull) {
		this.notnull = notnull;
	}
	public String getFk() {
		return fk;
	}
	public void setFk(String fk) {
		this.fk = fk;
	}
	public String getCheckin() {
		return checkin;
	}
	public void setCheckin(String checkin) {
		this.checkin = checkin;
	}
	public Map<String, String> getExtended() {
		return extended;
	}
}
