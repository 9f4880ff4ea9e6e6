/*
 * Answers schema questions from an XML tree instead of a live database. getTableList walks the
 * table elements under the root and filters them by kind and name prefix. readTable clears the
 * inherited current-table state, fills it from one named table element and its column children,
 * and then returns it. The Data constructor always throws, so a working reader has to be built
 * from an XNode.
 */
package in2test.util.sql;

import in2test.util.In2testException;
import in2test.util.Str;
import in2test.util.schema.SchemaReader;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.util.ArrayList;
import java.util.List;

/**SchemaReader for XML schema 
 * <br>Description for the schema given in XML
 * <xmp>
<schema dbms="ORACLE">
	<table name="t_core_bgl_binfiles" type="..." >
		<column name="RootName" type="CHAR" size="4" key="true" fk="" fkname="" checkin="" notnull="true" ... />
		<column name="fileSize" type="DOUBLE" size="18,3" fk="" fkname="" checkin="" ... />
		...
	</table>
	...
</schema>
</xmp>
 * 
 * 
 */
public class SchemaReaderXml extends SchemaReader {

	private XNode sRoot = null;
	
	
	/**
	 * Always throws, so this overload can never produce a reader.
	 */
	public SchemaReaderXml( Data db ) {
		throw new In2testException( "SchemaReaderXml.new", "method not allowed" );
	}

	public SchemaReaderXml( XNode xSchema  ) {
		this.sRoot = xSchema;
	}
	
	/** Get the list of tables and views */
	@Override
	public List<String> getTableList(
			boolean includeTables, boolean includeViews, String startingWith ) {
		List<String> ls = new ArrayList<String>();
		XIterator xi = sRoot.getIterator( "table", "", "" );
		while( xi.hasNext() ) {
			// Only a type attribute exactly equal to "view" marks a view; any other value is
			// treated as a table.
			boolean isView = xi.getNode().getAttribute( "type" ).equals("view");
			// Both filters must pass, and an empty prefix matches every name. With includeTables
			// true, includeViews false and prefix "t_", table "t_a" is added, while view "t_v" and
			// table "x" are not.
			if( 
					( ( includeTables && !isView ) || ( includeViews && isView ) ) && 
					( "".equals( startingWith) ||
							  xi.getNode().getAttribute( "name" ).startsWith( startingWith ) )
				)  {
				ls.add( xi.getNode().getAttribute( "name" ) );
			}
		}
		return ls;
	}
	
	/**Get the list of tables and views*/
	@Override
	public List<String> getTableList( boolean includeTables, boolean includeViews ) {
		return getTableList( includeTables, includeViews, "" );
	}
	
	/**Read the table structure*/
	@Override
	public SchemaReader.Table readTable( String tabName, boolean throwExceptionIfNotFound ) {
		// Only the throwing mode is supported, so passing false fails before anything is read.
		if( !throwExceptionIfNotFound )
			throw new In2testException( "SchemaReaderXml.readTable", "Option !throwExceptionIfNotFound not implemented" );
		// Clears the attributes left over from the previous table, because the current-table state
		// is reused across calls.
		resetAttributes();
		// Finds table elements whose name equals tabName; only the first match is read.
		XIterator xi = sRoot.getIterator( "table", "name", tabName );
		if( xi.hasNext() ) {
			XNode tNode = xi.getNode();
			if( tNode.getAttribute( "type" ).equals("view") )
				setTableTypeView();
			else
				setTableTypeTable();
			setTableGivenName( tNode.getAttribute( "name" ) );
			XIterator xc = tNode.getIterator( "column", "", "" );
			while( xc.hasNext() ) {
				XNode cNode = xc.getNode();
				SchemaReader.Column col = new SchemaReader.Column();
				col.setColName( cNode.getAttribute( "name" ) );
				col.setDataType( cNode.getAttribute( "type" ) );
				col.clearSize();
				// Size "18,3" gives colSize 18 and decimalDigits 3, and "4" gives only colSize 4.
				// An empty size keeps the cleared values, and a non-numeric part makes parseInt
				// throw.
				String sSize = cNode.getAttribute( "size" );
				if( !sSize.equals("") ) {
					String[] aSize = Str.split( sSize, "," );
					if( aSize.length > 0 ) col.setColSize( Integer.parseInt( aSize[0] ) );
					if( aSize.length > 1 ) col.setDecimalDigits( Integer.parseInt( aSize[1] ) );
				}
				// Key and not-null become true only for the exact text "true".
				col.setKey( cNode.getAttribute( "key" ).equals("true") );
				col.setNotNull( cNode.getAttribute( "notnull" ).equals("true") );
				col.clearForeignKey();
				col.setForeignKey( cNode.getAttribute( "fk" ) );
				col.setForeignKeyName( cNode.getAttribute( "fkname" ) );
				col.setCheckInConstraint( cNode.getAttribute( "checkin" ) );
				addColumn( col );
			} //while columns
		} else
			throw new In2testException( "SchemaReaderXml.readTable", "table "+tabName+" does not exist" );
		return getCurrentTable();
	}
}
