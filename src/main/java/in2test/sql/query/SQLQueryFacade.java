package in2test.sql.query;

import in2test.sql.query.io.SQLParser;
import in2test.util.schema.SchemaReader;
import in2test.util.schema.SchemaWriter;
import in2test.util.sql.Data;
import in2test.util.sql.DataConnection;
import in2test.util.sql.SchemaReaderJdbcData;
import in2test.util.xml.XNodeList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the information of the database that the rule services need about a query.
 */
public class SQLQueryFacade {
    private String driver;
    private String url;
    private String user;
    private String password;

    /** Connection parameters of the database the queries run on */
    public SQLQueryFacade(String driver, String url, String user, String password) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /** The schema xml (as SchemaWriter writes it) of the tables that the query uses, read from the database.
     * @param catalog catalog of the tables ("" for the one of the connection)
     * @param schema schema of the tables ("" for the one of the connection) */
    public String getSchemaXml(String catalog, String schema, String sql) {
        // The tables named in the FROM clauses of all the queries, each one once
        SQLParser parser = new SQLParser(sql);
        // by the name in lowercase, in the order they first appear
        Map<String, String> tables = new LinkedHashMap<String, String>();
        for (int i = 0; i < parser.getCount(); i++) {
            XNodeList xTables = new SQLQuery(parser.getXML(i)).getTableReferences(false, true);
            for (int j = 0; j < xTables.size(); j++) {
                String name = xTables.get(j).value();
                tables.putIfAbsent(name.toLowerCase(), name);
            }
        }
        Data db = new Data("dbschema", new DataConnection(driver, url, user, password));
        try {
            SchemaReaderJdbcData sr = new SchemaReaderJdbcData(db, catalog, schema);
            SchemaWriter sw = new SchemaWriter(sr);
            for (String name : tables.values()) {
                SchemaReader.Table table = sr.readTable(name, true);
                sw.beginWriteTable(table.getName(), table.isView());
                for (int j = 0; j < table.columns.size(); j++) {
                    SchemaReader.Column col = table.columns.get(j);
                    sw.writeColumn(col.getColName(), col.getDataType(), "", col.getColSize(), col.getDecimalDigits(),
                            col.isKey(), col.isNotNull(), col.getForeignKey(), col.getForeignKeyName(), col.getCheckInConstraint(), "");
                }
                sw.endWriteTable();
            }
            return sw.toXml();
        }
        finally {
            db.close();
        }
    }
}
