package in2test.util.schema;

import in2test.util.In2testException;
import in2test.util.dbms.DbmsType;
import in2test.util.schema.ids.SchemaTableIdentifier;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * SchemaReader que lee la estructura de las tablas de los metadatos de una conexion JDBC.
 * Las subclases ponen la conexion (conn) y llaman a initializeMetaData.
 */
public abstract class SchemaReaderJdbc extends SchemaReader {

	protected Connection conn = null;
	private DatabaseMetaData md = null;
	private boolean useCache = false;
	/** Tablas ya leidas, por su nombre en minusculas */
	private Map<String, Table> cache = new HashMap<String, Table>();

	/**
	 * Lee los metadatos de la conexion: el DBMS, y el catalogo y esquema actuales de la conexion,
	 * que son los de por defecto de las tablas a leer
	 */
	protected void initializeMetaData() {
		try {
			md = conn.getMetaData();
			dbms = DbmsType.get(md.getDatabaseProductName());
			if (conn.getCatalog() != null) catalog = conn.getCatalog();
			if (conn.getSchema() != null) schema = conn.getSchema();
		} catch (SQLException e) {
			throw new In2testException("SchemaReaderJdbc.initializeMetaData", e);
		}
	}

	/**
	 * Establece el catalogo y esquema de las tablas a leer; uno vacio mantiene el de la conexion
	 */
	protected void initializeCatalogSchema(String catalog, String schema) {
		if (!"".equals(catalog)) this.catalog = catalog;
		if (!"".equals(schema)) this.schema = schema;
	}

	/** Con cache, cada tabla se lee de la base de datos solo la primera vez */
	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	@Override
	public String getPlatformInfo() {
		try {
			return md.getDatabaseProductName() + " " + md.getDatabaseProductVersion()
				+ " - " + md.getDriverName() + " " + md.getDriverVersion();
		} catch (SQLException e) {
			throw new In2testException("SchemaReaderJdbc.getPlatformInfo", e);
		}
	}

	/** Ejecuta una consulta; quien la llama cierra el ResultSet y su Statement */
	public ResultSet query(String sql) {
		try {
			return conn.createStatement().executeQuery(sql);
		} catch (SQLException e) {
			throw new In2testException("SchemaReaderJdbc.query", "Exception running query: " + sql, e);
		}
	}

	/**
	 * El nombre puede estar calificado con esquema y catalogo: [ [catalog.] schema.] table
	 */
	@Override
	public Table readTable(String tabName, boolean throwExceptionIfNotFound) {
		String key = tabName.toLowerCase();
		if (useCache && cache.containsKey(key))
			return cache.get(key);
		SchemaTableIdentifier id = new SchemaTableIdentifier(catalog, schema, tabName, true);
		resetAttributes();
		try {
			// catalogo, esquema y nombre de la tabla como estan en la base de datos
			String[] found = findTable(id.getCat(), id.getSch(), id.getTab());
			if (found == null) {
				if (throwExceptionIfNotFound)
					throw new In2testException("SchemaReaderJdbc.readTable", "table " + tabName + " does not exist");
				return null;
			}
			setTableGivenName(found[2]);
			if (found[3].equalsIgnoreCase("VIEW")) setTableTypeView();
			readColumns(found[0], found[1], found[2]);
		} catch (SQLException e) {
			throw new In2testException("SchemaReaderJdbc.readTable", "Exception reading table " + tabName, e);
		}
		if (useCache) cache.put(key, getCurrentTable());
		return getCurrentTable();
	}

	/**
	 * Busca la tabla sin distinguir mayusculas y minusculas (prefiriendo la que coincide exactamente);
	 * devuelve su catalogo, esquema, nombre y tipo, o null si no existe
	 */
	private String[] findTable(String cat, String sch, String tab) throws SQLException {
		String[] found = null;
		ResultSet rs = md.getTables(nullIfEmpty(cat), nullIfEmpty(sch), "%", null);
		try {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name.equalsIgnoreCase(tab) && (found == null || name.equals(tab)))
					found = new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), name, rs.getString("TABLE_TYPE") };
			}
		} finally {
			rs.close();
		}
		return found;
	}

	private void readColumns(String cat, String sch, String tab) throws SQLException {
		Map<String, String> keys = new HashMap<String, String>();
		ResultSet rs = md.getPrimaryKeys(cat, sch, tab);
		while (rs.next())
			keys.put(rs.getString("COLUMN_NAME"), "");
		rs.close();
		// columna -> { columna referenciada (tabla.columna), nombre de la clave ajena }
		Map<String, String[]> fks = new HashMap<String, String[]>();
		rs = md.getImportedKeys(cat, sch, tab);
		while (rs.next())
			fks.put(rs.getString("FKCOLUMN_NAME"), new String[] {
				rs.getString("PKTABLE_NAME") + "." + rs.getString("PKCOLUMN_NAME"), rs.getString("FK_NAME") });
		rs.close();
		// el nombre de tabla es un patron, en el que "_" vale por cualquier caracter
		rs = md.getColumns(cat, sch, tab, "%");
		try {
			while (rs.next()) {
				if (!rs.getString("TABLE_NAME").equals(tab))
					continue;
				Column col = new Column();
				col.setColName(rs.getString("COLUMN_NAME"));
				int type = rs.getInt("DATA_TYPE");
				col.setDataType(getDataTypeName(type, rs.getString("TYPE_NAME")));
				if (type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR
						|| type == Types.DECIMAL || type == Types.NUMERIC) {
					col.setColSize(rs.getInt("COLUMN_SIZE"));
					col.setDecimalDigits(rs.getInt("DECIMAL_DIGITS"));
				}
				col.setKey(keys.containsKey(col.getColName()));
				col.setNotNull(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
				if (fks.containsKey(col.getColName())) {
					col.setForeignKey(fks.get(col.getColName())[0]);
					if (fks.get(col.getColName())[1] != null) col.setForeignKeyName(fks.get(col.getColName())[1]);
				}
				addColumn(col);
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * Nombre del tipo de datos entre los que conoce el analisis de SQL (SQLKeyword.allDataTypes),
	 * pues cada DBMS da sus propios nombres (p.e. H2 "CHARACTER VARYING");
	 * un tipo que no se conoce queda con el nombre que da el DBMS
	 */
	private static String getDataTypeName(int jdbcType, String dbmsTypeName) {
		switch (jdbcType) {
			case Types.CHAR: case Types.NCHAR: return "CHAR";
			case Types.VARCHAR: case Types.NVARCHAR: case Types.LONGVARCHAR: case Types.LONGNVARCHAR: return "VARCHAR";
			case Types.CLOB: case Types.NCLOB: return "TEXT";
			case Types.INTEGER: return "INTEGER";
			case Types.SMALLINT: return "SMALLINT";
			case Types.TINYINT: return "TINYINT";
			case Types.BIGINT: return "BIGINT";
			case Types.DECIMAL: return "DECIMAL";
			case Types.NUMERIC: return "NUMERIC";
			case Types.FLOAT: return "FLOAT";
			case Types.REAL: return "REAL";
			case Types.DOUBLE: return "DOUBLE";
			case Types.BIT: return "BIT";
			case Types.BOOLEAN: return "BOOLEAN";
			case Types.DATE: return "DATE";
			case Types.TIME: case Types.TIME_WITH_TIMEZONE: return "TIME";
			case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "TIMESTAMP";
			case Types.BLOB: case Types.LONGVARBINARY: return "BLOB";
			case Types.BINARY: return "BINARY";
			case Types.VARBINARY: return "VARBINARY";
			default: return dbmsTypeName;
		}
	}

	private static String nullIfEmpty(String s) {
		return "".equals(s) ? null : s;
	}
}
