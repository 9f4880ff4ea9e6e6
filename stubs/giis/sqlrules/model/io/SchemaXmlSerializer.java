/*
 * Stand-in for the schema serializer of the rule service's library (giis.sqlrules.model.io), which
 * is not fetched: reads the schema XML that in2test.util.schema.SchemaWriter writes into a DbSchema.
 */
package giis.sqlrules.model.io;

import giis.sqlrules.openapi.model.DbColumn;
import giis.sqlrules.openapi.model.DbSchema;
import giis.sqlrules.openapi.model.DbTable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads a schema like:
 * <pre>
 * &lt;schema dbms="H2" catalog="..." schema="..."&gt;
 * &lt;table name="DEPT" [type="view"]&gt;
 * &lt;column name="ID" type="INTEGER" [size="10,2"] [key="true"] [notnull="true"] [fk="T.C"] [checkin="..."] .../&gt;
 * &lt;/table&gt;
 * &lt;/schema&gt;
 * </pre>
 * Other attributes of tables and columns (enname, fkname, checkmin...) go to their extended attributes.
 */
public class SchemaXmlSerializer {
	private static final List<String> TABLE_ATTRS = Arrays.asList("name", "type");
	private static final List<String> COLUMN_ATTRS = Arrays.asList("name", "type", "size", "key", "notnull", "fk", "checkin");

	public DbSchema deserialize(String xml) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new RuntimeException("SchemaXmlSerializer.deserialize: Can't read the schema xml: " + e.getMessage(), e);
		}
		DbSchema schema = new DbSchema();
		schema.setDbms(root.getAttribute("dbms"));
		schema.setCatalog(root.getAttribute("catalog"));
		schema.setSchema(root.getAttribute("schema"));
		for (Element xTable : children(root, "table")) {
			DbTable table = new DbTable();
			table.setName(xTable.getAttribute("name"));
			if (!xTable.getAttribute("type").equals(""))
				table.setTabletype(xTable.getAttribute("type"));
			readExtended(xTable, TABLE_ATTRS, table.getExtended());
			for (Element xColumn : children(xTable, "column")) {
				DbColumn column = new DbColumn();
				column.setName(xColumn.getAttribute("name"));
				column.setDatatype(xColumn.getAttribute("type"));
				column.setSize(xColumn.getAttribute("size"));
				column.setKey(xColumn.getAttribute("key"));
				column.setNotnull(xColumn.getAttribute("notnull"));
				column.setFk(xColumn.getAttribute("fk"));
				column.setCheckin(xColumn.getAttribute("checkin"));
				readExtended(xColumn, COLUMN_ATTRS, column.getExtended());
				table.getColumns().add(column);
			}
			schema.getTables().add(table);
		}
		return schema;
	}

	private List<Element> children(Element parent, String name) {
		List<Element> elements = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && nodes.item(i).getNodeName().equals(name))
				elements.add((Element) nodes.item(i));
		return elements;
	}

	private void readExtended(Element element, List<String> known, Map<String, String> extended) {
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			if (!known.contains(attrs.item(i).getNodeName()))
				extended.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
	}
}
