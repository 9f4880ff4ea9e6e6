package in2test.util.schema;

import in2test.util.dbms.DbmsType;

import java.util.ArrayList;
import java.util.List;

/**
 * Lectura de la estructura de las tablas de un esquema de base de datos.
 * Las subclases leen cada tabla sobre la tabla actual (resetAttributes, setTableGivenName,
 * addColumn...) y la devuelven con getCurrentTable.
 */
public abstract class SchemaReader {

	/** Catalogo y esquema de las tablas a leer ("" si no se indican) */
	protected String catalog = "";
	protected String schema = "";
	/** DBMS del que se lee el esquema */
	protected DbmsType dbms = DbmsType.get();

	/** Tabla que se esta leyendo */
	private Table currentTable = new Table();

	/** Estructura de una tabla o vista */
	public static class Table {
		private String name = "";
		private boolean isView = false;
		/** Columnas (SchemaReader.Column) en su orden en la tabla */
		public List<Column> columns = new ArrayList<Column>();

		public String getName() {
			return name;
		}
		public boolean isView() {
			return isView;
		}
	}

	/** Estructura de una columna */
	public static class Column {
		public String colName = "";
		private String dataType = "";
		private int colSize = 0;
		private int decimalDigits = 0;
		private boolean key = false;
		private boolean notNull = false;
		/** Columna referenciada (tabla.columna), "" si no es clave ajena */
		private String foreignKey = "";
		private String foreignKeyName = "";
		private String checkIn = "";

		public String getColName() { return colName; }
		public void setColName(String colName) { this.colName = colName; }
		public String getDataType() { return dataType; }
		public void setDataType(String dataType) { this.dataType = dataType; }
		public int getColSize() { return colSize; }
		public void setColSize(int colSize) { this.colSize = colSize; }
		public int getDecimalDigits() { return decimalDigits; }
		public void setDecimalDigits(int decimalDigits) { this.decimalDigits = decimalDigits; }
		public boolean isKey() { return key; }
		public void setKey(boolean key) { this.key = key; }
		public boolean isNotNull() { return notNull; }
		public void setNotNull(boolean notNull) { this.notNull = notNull; }
		public String getForeignKey() { return foreignKey; }
		public void setForeignKey(String foreignKey) { this.foreignKey = foreignKey; }
		public String getForeignKeyName() { return foreignKeyName; }
		public void setForeignKeyName(String foreignKeyName) { this.foreignKeyName = foreignKeyName; }
		public String getCheckInConstraint() { return checkIn; }
	}

	public String getCatalog() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	/** Texto con el producto de base de datos y el driver, y sus versiones */
	public abstract String getPlatformInfo();

	/**
	 * Lee la estructura de una tabla o vista (sin distinguir mayusculas y minusculas en su nombre),
	 * que queda como tabla actual.
	 * Si no existe, causa excepcion o, si throwExceptionIfNotFound es false, devuelve null
	 */
	public abstract Table readTable(String tabName, boolean throwExceptionIfNotFound);

	protected void resetAttributes() {
		currentTable = new Table();
	}

	protected void setTableTypeView() {
		currentTable.isView = true;
	}

	protected void setTableGivenName(String name) {
		currentTable.name = name;
	}

	protected void addColumn(Column col) {
		currentTable.columns.add(col);
	}

	protected Table getCurrentTable() {
		return currentTable;
	}
}
