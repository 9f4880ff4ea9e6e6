package in2test.sql.schema;

import giis.sqlrules.model.io.ModelUtil;
import giis.sqlrules.model.io.SchemaXmlSerializer;
import giis.sqlrules.openapi.model.DbCheck;
import giis.sqlrules.openapi.model.DbColumn;
import giis.sqlrules.openapi.model.DbSchema;
import giis.sqlrules.openapi.model.DbTable;
import giis.sqlrules.openapi.model.Ddl;

import in2test.sql.query.io.SQLAlias;
import in2test.sql.query.io.SQLKeyword;
import in2test.util.Chars;
import in2test.util.Fil;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Msg;
import in2test.util.Str;
import in2test.util.dbms.DbmsType;
import in2test.util.schema.ids.SchemaColumnIdentifier;
import in2test.util.schema.ids.SchemaSimpleIdentifier;
import in2test.util.schema.ids.SchemaTableIdentifier;
import in2test.util.schema.ids.StrQuoted;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;
import in2test.util.xml.XNodeList;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SQLSchema {
	private static final String SQL_SCHEMA_LOAD_EXCEPTION_PREFIX="SQLSchema.load";
	private String schemaName;

	private DbSchema schemaDto = null;
	private DbmsType dbms=DbmsType.get();
	//by default names without owner component will be qualified with empty strings for catalog and schema
	private String dbcatalog="";
	private String dbschema="";
	private boolean strict = true;
	/**
	 * When set, unqualified column lookups no longer require the name to be unique across the
	 * candidate tables.
	 */
	private boolean overrideResolucionUnica = false;
	
	//The list of active tables in the schema
	private SQLCollection tableList = new SQLCollection();	// SQLTable
	// A list of non-columns and aliases and pseudo-columns for resolution in sintactic analysis
	private SQLCollection nonColumnList = new SQLCollection();
	//it is only instantiated as needed (it often is not needed)
	private SQLCollection pseudoColumnsList = null;
	public static final int DEFAULT_COLUMN_DATA_TYPE=1;
	//maximum size of the schema xml in characters
	public static final int SIZE_LIMIT=250000;
	//name prefix for derived tables
	public static final String DERIVED_TABLE_PREFIX="$DERIVED$TABLE$";
	private int derivedTableCount=0;
	
	private Map<String,DbTable> tableDtosByName;

	//schema xml file given by a text string from which the schema is built
	public SQLSchema(String schemaXml, boolean strict){
		checkSize(schemaXml);
		schemaName="";
		this.strict = strict;
		overrideResolucionUnica=false;

		schemaXml = schemaXml.trim();
		schemaDto = new SchemaXmlSerializer().deserialize(schemaXml);
		loadDbmsCatalogSchema(schemaDto);
		normalize();
	}
	/**
	 * No size check is applied here, and strict mode keeps its default of true.
	 */
	public SQLSchema(DbSchema schemaDto){
		this.schemaDto = schemaDto;
		loadDbmsCatalogSchema(this.schemaDto);
		normalize();
	}
	/**
	 * Creates a schema from a schema xml file given by a text string.
	 * @param xml schema xml file.
	 */
	public SQLSchema(String xml){
		this(xml,true);
	}

	//used to clone the schema
	private SQLSchema(String schemaName, DbSchema schemaDto, boolean strict, boolean overrideResolucionUnica,
			SQLCollection tableList, SQLCollection nonColumnList){
		this.schemaName=schemaName;
		this.schemaDto=schemaDto;
		loadDbmsCatalogSchema(this.schemaDto);
		this.strict = strict;
		this.overrideResolucionUnica=overrideResolucionUnica;
		this.tableList=tableList;
		this.nonColumnList=nonColumnList;
	}

	/**
	 * Creates SQLSchema from xmNode with schema file name, path , and extension.
	 * @param xmNode XNode with schema definition to be parsed, must have attribute schema or databaseschema (<b>deprecated</b>)
	 * @param pathSchema path to schema file.
	 * @param extSchema extension of schema file
	 * @deprecated use {@link #SQLSchema(String)} or {@link #SQLSchema(DbSchema)} instead.
	 */
	@Deprecated
	public SQLSchema(XNode xmNode, String pathSchema, String extSchema){
		Object schemaNodeAndName[]=new Object[3];
		schemaNodeAndName[0]=null;
		schemaNodeAndName[1]="";
		buscaAlgunPadreAttr(xmNode, "schema", "databaseschema", schemaNodeAndName);
		schemaName=String.valueOf(schemaNodeAndName[1]);
		// Carga del fichero esquema en memoria
		if(xmNode!=null && schemaName!=null && schemaName.length()>0){
			String omEsquemaCompleto=Fil.read(Fil.path(pathSchema, schemaName+extSchema));
			Log.write("Schema.New: Carga esquema de base de datos: "+omEsquemaCompleto);
			
			try {
				schemaDto = new SchemaXmlSerializer().deserialize(omEsquemaCompleto);
				loadDbmsCatalogSchema(schemaDto);
				normalize();
			}
			catch(RuntimeException e){
				throw new In2testException("SQLSchema.new", Msg.get("Can't load database schema file",
						"No se ha podido cargar el archivo con el esquema de la base de datos"), e);
			}
		}
		else
			throw new In2testException("SQLSchema.new", Msg.get("Undefined database schema name",
					"No se ha definido un nombre de esquema de base de datos"));
	}
	
	private void loadDbmsCatalogSchema(DbSchema schemaDto) {
		dbms = DbmsType.get(schemaDto.getDbms());
		dbcatalog = schemaDto.getCatalog();
		dbschema = schemaDto.getSchema();
	}

	/**
	 * Creates a copy of this schema with its own table and non-column collections (the elements themselves are shared).
	 * @return the copy of this schema
	 */
	public final SQLSchema cloneSchema(){
		SQLCollection tables = new SQLCollection();
		for(int ti=0; ti<this.tableList.count(); ti++) {
			SQLSchemaElement item = tableList.getItem(ti);
			tables.add(item);
		}
		SQLCollection nonColumns = new SQLCollection();
		for(int i=0; i<this.nonColumnList.count(); i++) {
			SQLSchemaElement item = nonColumnList.getItem(i);
			nonColumns.add(item);
		}
		SQLSchema s=new SQLSchema(this.schemaName, this.schemaDto, this.strict, this.overrideResolucionUnica,
				tables, nonColumns);
		
		return s;
	}
	
	public final void overrideStrictMode(){
		overrideResolucionUnica=true;
	}

	private void checkSize(String xml) {
		// A null text counts as length 0. Anything longer than SIZE_LIMIT characters is rejected
		// before parsing.
		int length=(xml==null?0:xml.length());
		if(length>SIZE_LIMIT)
			throw new In2testException("SQLSchema","Size limit of schema xml file exceeded");
	}
	public final void add(SQLTable tab){
		this.tableList.add(tab);
	}
	@Override
	public String toString(){
		return tableList.toString();
	}

	/**
	 * Returns the collection of tables of this schema. In SQL86 they have owners and are identified by a qualified name.
	 * @return list of tables the schema.
	 */
	public final SQLCollection tables(){
		return tableList;
	}

	/**
	 * Get the DBMS type currently active in this schema.
	 * @return DBMS type
	 */
	public final DbmsType getDbmsType(){
		return dbms;
	}
	/**
	 * Modifies the DBMS type currently active in this schema.
	 * @param dbms DBMS identifier
	 */
	public final void setDbms(String dbms){
		this.dbms=DbmsType.get(dbms);
	}

	/**
	 * Infers the data type of the Expression in this column and sets it accordingly.
	 * It is used with ExpressionList, ExpressionListFrom and ExpressionListGroup items.
	 * @param col column entity for expression
	 * @param tableList collection of tables
	 * @param throwIfNotFound throw exception if a column is not found
	 * @param obligarResolucionUnica specifies whether unique resolution is required for column
	 */
	private void inferExpressionType(SQLColumn col, SQLCollection tableList, boolean throwIfNotFound, boolean obligarResolucionUnica){
		boolean compatible = true;
		String nom = col.getXml().name();
		SQLKeyword key = SQLKeyword.key(nom);
		if(key.isInteger()) {
			col.setDataScaleNullable(DEFAULT_COLUMN_DATA_TYPE, 0, 0, false);
			return;
		}
		if(key.is("round")) {
			// ROUND_function -> type of the first parameter with as much decimal places as second parameter
			XNodeList nls = SQLPatterns.getFunctionParameters(col.getXml());
			if(nls.size() < 1)
				throw new In2testException("SQLSchema.inferExpressionType", "ROUND requires at least a parameter");
			SQLColumn numberToRound = this.getColumn(nls.get(0), tableList, throwIfNotFound, obligarResolucionUnica);
			// The scale is the second parameter, or 0 when it is absent or not an integer literal.
			// For example, ROUND(x, 2) keeps the type of x with scale 2, except that type 3 is
			// reported as type 2.
			int scale = getSafeIntParameter(col.getXml(), 1, 0);
			int dataType = numberToRound.getDataType();
			if(dataType == SQLKeyword.DT_APPROXIMATE_NUMERIC)
				dataType = SQLKeyword.DT_EXACT_NUMERIC;
			col.setDataScaleNullable(dataType, 0, scale, numberToRound.isNullable());
			return;
		}
		if(key.is("extract")) {
			// EXTRACT_function -> always the same generic type
			XNodeList nls = SQLPatterns.getFunctionParameters(col.getXml());
			boolean nullable = false;
			// Nullability is taken only from the second parameter, and only when there are exactly
			// two parameters. Otherwise the result is not nullable.
			if(nls.size() == 2) {
				SQLColumn intervalToExtract = this.getColumn(nls.get(1), tableList, throwIfNotFound, obligarResolucionUnica);
				nullable = intervalToExtract.isNullable();
			}
			col.setDataScaleNullable(SQLKeyword.DT_INTERVAL, 0, 0, nullable);
			return;
		}
		if(key.is(SQLKeyword.KW_SUBSTRING) || key.is("collatecol")) {
			// SUBSTRING_start_end, COLLATE -> type and precision of the string parameter
			XNodeList nls = SQLPatterns.getFunctionParameters(col.getXml());
			SQLColumn stringCol = this.getColumn(nls.get(0), tableList, throwIfNotFound, obligarResolucionUnica);
			col.setDataScaleNullable(stringCol.getDataType(), stringCol.getPrecision(), 0, stringCol.isNullable());
			return;
		}
		if(key.is("function")){
			col.setDataScaleNullable(SQLKeyword.DT_UNKNOWN, 0, 0, false);
			return;
		}
		if(key.is("null")){
			col.setDataScaleNullable(SQLKeyword.DT_UNKNOWN, 0, 0, true);
			return;
		}
		if(key.isSubquery()) {
			// Subquery -> obtain simple column from subquery
			XNode xn = col.getXml();
			xn = xn.firstChild();
			if(xn == null)
				return;
			xn = xn.firstChild();
			if(xn == null)
				return;	// subquery
			SQLColumn col2 = null;
			// Type resolution failures inside a subquery are only logged, even when
			// throwIfNotFound is set, and col keeps its previous type.
			try {
				// Simple column or usual expression
				col2 = this.getColumn(xn, tableList, throwIfNotFound, obligarResolucionUnica);
				setInferedDataType(col, "=", col2);
			} catch(In2testException ex) {
				Log.warn("SQLSchema.inferExpressionType: Can't determine column type", ex);
				// don't set datatype
			}
			return;
		}
		if(key.isCastFunction() || key.is("convert")) {
			XNodeList params = SQLPatterns.getFunctionParameters(col.getXml());
			if(params.size() < 2)
				throw new In2testException("SQLSchema.inferExpressionType", "CAST or CONVERT expect two parameters");
			XNode colNode;
			XNode datNode;
			// CAST takes the value first and the type second, CONVERT the reverse. For example, a
			// descriptor DECIMAL(10,2) gives precision 10 and scale 2, and a missing size gives 0.
			if(key.isCastFunction()) {
				colNode = params.get(0);
				datNode = params.get(1); 
			} else {
				colNode = params.get(1);
				datNode = params.get(0);
			}
			key = SQLKeyword.key(datNode);
			if(!key.isDataType())
				throw new In2testException("SQLSchema.inferExpressionType", "CAST or CONVERT expect a data type descriptor");
			SQLColumn subCol = this.getColumn(colNode, tableList, throwIfNotFound, obligarResolucionUnica);
			int precision = this.getDataTypeDescriptorScale(datNode, 0);
			int scale = this.getDataTypeDescriptorScale(datNode, 1);
			int colType = key.getGenericDataType();
			col.setDataScaleNullable(colType, precision, scale, subCol.isNullable());
			return;
		}
		if(SQLKeyword.key(nom).is("case")){
			int numElse = 0;
			XIterator xi = new XIterator(col.getXml());
			SQLColumn subCol = null;
			// in Case_statement, the type could be a mix of generic datatypes
			setInferedDataType(col, "=", subCol);
			while(xi.hasNext()) {
				key = SQLKeyword.key(xi.getNode());
				if(!(key.is("then") || key.is("else")))
					continue;
				subCol = this.getColumn(xi.getNode(), tableList, throwIfNotFound, obligarResolucionUnica);
				compatible = compatible && setInferedDataType(col, "+", subCol);
				if(key.is("else"))
					numElse++;
			}
			// With no ELSE branch an unmatched CASE yields NULL, so the result is nullable
			// whatever the branches are.
			if(numElse == 0)
				// without ELSE the result may be null
				col.setNullable(true);
		}else if(key.is("asterisk")) {
			// asterisk (*) -> don't infer any datatype
			return;
		} else {
			// Arithmetic expressions -> infer type from columns contained there
			// String expressions -> could affect scale (concat, substr...)
			SQLColumn subCol = null;
			if(col.getXml().childCount() == 1) {
				// simple column
				subCol = getColumn(col.getXml().firstChild(), tableList, throwIfNotFound, obligarResolucionUnica);
				compatible = compatible && setInferedDataType(col, "=", subCol);
			} else {
				// expressions
				setInferedDataType(col, "=", subCol);
				XIterator xi = new XIterator(col.getXml());
				while(xi.hasNext()) {
					// Nullability is reset before each argument and then ORed with that argument,
					// so a COALESCE result ends up nullable only when its last argument is
					// nullable.
					if(SQLKeyword.key(nom).is(SQLKeyword.KW_COALESCE))
						col.setNullable(false);
					subCol = getColumn(xi.getNode(), tableList, throwIfNotFound, obligarResolucionUnica);
					// A division operand is forced to type 3, so by the "+" rules any division
					// makes the whole expression type 3.
					if(SQLKeyword.key(xi.getNode()).is("div"))
						subCol.setDataScaleNullable(SQLKeyword.DT_APPROXIMATE_NUMERIC, 0, 0, false);
					compatible = compatible && setInferedDataType(col, "+", subCol);
				}
			}
			if(SQLKeyword.key(nom).is("nullif"))
				col.setNullable(true);
		}
		// If any operand belonged to an incompatible type family, the type becomes undefined but
		// the nullability computed so far is kept.
		if(!compatible)
			col.setDataScaleNullable(SQLKeyword.DT_UNKNOWN, 0, 0, col.isNullable());
		return;
	}

	
	/**
	 * Sets the data type of col from col2.
	 * @param col column whose type is set
	 * @param operation "=" copies the type of col2, "+" combines the types of col and col2
	 * @param col2 source column, null sets an undefined type
	 * @return false if the types of both columns are not compatible
	 */
	private boolean setInferedDataType(SQLColumn col, String operation, SQLColumn col2) {
		if(col2 == null) {
			col.setDataScaleNullable(SQLKeyword.DT_UNKNOWN, 0, 0, false);
		} else {
			if(operation.equals("=")) {
				// keep all attributes of the subcolumn
				col.setDataScaleNullable(col2.getDataType(), col2.getPrecision(), col2.getScale(), col2.isNullable());
			} else if(operation.equals("+")) {
				// check compatible datatypes
				if(col2.getDataType() == SQLKeyword.DT_UNKNOWN) {
					col.setDataScaleNullable(col.getDataType(), 0, col.getScale(), col.isNullable()||col2.isNullable());
				} else if(col.getDataType() == SQLKeyword.DT_UNKNOWN) {
					col.setDataScaleNullable(col2.getDataType(), 0, col2.getScale(), col.isNullable()||col2.isNullable());
				} else if(col.isDateOrTime() || col2.isDateOrTime()) {
					// if one of the columns is a date or time type, combine with the other one
					if(col.isDateTime() && col2.isDateTime()) {
						col.setDataScaleNullable(SQLKeyword.DT_INTERVAL, 0, 0, col.isNullable()||col2.isNullable());
					}else if((col.isDateTime() && col2.isInterval()) || (col.isInterval() && col2.isDateTime())) {
						col.setDataScaleNullable(col.isDateTime()?col.getDataType():col2.getDataType(), 0, 0, col.isNullable()||col2.isNullable());
					}else if(col.isInterval() && col2.isInterval()) {
						col.setDataScaleNullable(SQLKeyword.DT_INTERVAL, 0, 0, col.isNullable()||col2.isNullable());
					}else if((col.isNumber() && col2.isInterval()) || (col.isInterval() && col2.isNumber())) {
						col.setDataScaleNullable(SQLKeyword.DT_INTERVAL, 0, 0, col.isNullable()||col2.isNullable());
					}
				} else if((col.isNumber() && ! col2.isNumber()) || (col.isText() && ! col2.isText()) || (col.isDateOrTime() && !col2.isDateOrTime())) {
					col.setDataScaleNullable(SQLKeyword.DT_UNKNOWN, 0, 0, col.isNullable()||col2.isNullable());
					return false;
				} else if(col.isNumber()) {
					// select DECIMAL if exists in previous column
					if(col.getDataType() == SQLKeyword.DT_APPROXIMATE_NUMERIC || col2.getDataType() == SQLKeyword.DT_APPROXIMATE_NUMERIC) {
						col.setDataScaleNullable(SQLKeyword.DT_APPROXIMATE_NUMERIC, 0, 0, col.isNullable()||col2.isNullable());
					} else {
						// if no column is DECIMAL, select column with more scale
						int scale = this.maxNumber(col.getScale(), col2.getScale());
						col.setDataScaleNullable(SQLKeyword.DT_EXACT_NUMERIC, 0, scale, col.isNullable()||col2.isNullable());
					}
				} else {
					// only string types could add to the list: set precision, scale and datatype of current (last) expression
					col.setDataScaleNullable(col2.getDataType(), col2.getPrecision(), col2.getScale(), col.isNullable()||col2.isNullable());
				}
			}
		}
		return true;
	}


	private int maxNumber(int first, int second) {
		if(first > second)
			return first;
		return second;
	}

	/**
	 * Get the parameter at the given index of a data type descriptor (0 for precision, 1 for scale)
	 * @param colNode
	 * @param index
	 * @return the value of the parameter, 0 if not present
	 */
	private int getDataTypeDescriptorScale(XNode colNode, int index) {
		// An argument list wrapped in a "par" node is unwrapped so that index 0 is the precision
		// and index 1 the scale.
		if(colNode.hasChildNodes()) {
			if(SQLKeyword.key(colNode.firstChild()).is("par"))
				colNode = colNode.firstChild();	// adjust if par {nums}
			return getSafeIntParameter(colNode, index, 0);
		}
		return 0;	// default value, when no declared the size
	}

	/**
	 * Get the integer parameter at the given index of a function
	 * @param colnode
	 * @param index
	 * @param defaultValue value returned if the parameter is missing or not an integer
	 * @return
	 */
	private int getSafeIntParameter(XNode colnode, int index, int defaultValue) {
		// The index is 0-based. For example, index 1 of f(a) is missing and gives defaultValue,
		// and a non-integer argument is logged and also gives defaultValue.
		XNodeList args = SQLPatterns.getFunctionParameters(colnode);
		if(args.size() < index+1)
			return defaultValue;
		try {
			return Integer.parseInt(SQLKeyword.key(args.get(index)).getName());
		} catch(RuntimeException ex) {
			Log.warn("SQLSchema.getSafeIntParameter: Can't parse int value", ex);
			return defaultValue;
		}
	}

	/**
	 * Lookup order: schema column, registered non-column, DBMS pseudo-column, then a new undefined
	 * column. The select-list alias lookup is tried only when the column is still undefined.
	 * Strict mode throws only if throwIfNotFound is set and the result is undefined and not a
	 * generic function.
	 */
	private SQLColumn getColumn(String colName, XNode colXml, String colTable,
			SQLCollection tableList, boolean throwIfNotFound, boolean obligarResolucionUnica){
		SQLColumn col=this.findColumn(colName, colTable, tableList, obligarResolucionUnica);
		if(col==null)
			col=findNoColumn(colName);
		if(col==null)
			col=findPseudoColumn(colName);
		if(col==null)
			col=new SQLColumn(colName, colXml);
		if(col.isUndefined()) {
			SQLColumn aCol=findAliasColumn(colName, colXml);
			if(aCol!=null)
				col=aCol;
		}
		// If it is a function but its ddltype is not a known generic function, check if we are in strict mode
		if(strict && !col.isGenericFunction() && col.isUndefined())
			if(throwIfNotFound)
				throw new In2testException("SQLSchema.getColumn", Msg.get("Can't determine the type of column",
					"No se puede determinar el tipo de la columna")+" "+colName);
		//check for column alias previously identified, or assign an empty one
		//column aliases created by the as clause have higher priority, even if the column was previously found
		if(!col.isUndefined() && colXml != null) {
			//we use the owner node to look for the alias, if present
			String colAlias=String.valueOf(SQLAlias.getAlias(colXml)).trim();
			if(colAlias!=null && colAlias.length()>0) {
				SchemaTableIdentifier sti =
						new SchemaTableIdentifier("", "", colAlias, true);
				colAlias=sti.getDefaultQualifiedTableName("", "");
			}
			col.setAlias(colAlias);
		}
		return col;
	}
	
	/**
	 * Returns a column with all the possible known information from the simple name.
	 * @param colName name of the column
	 * @param colTable name of the table where it is supposed to be
	 * @return column SQLColumn
	 */
	public final SQLColumn getColumn(String colName, String colTable){
		return getColumn(colName, null, colTable, null, true, true);
	}

	/**
	 * Returns a column with all the possible known information from the simple name.
	 * @param colName name of the column
	 * @param colTable name of the table where it is supposed to be
	 * @param tableList restrict the list of tables to be searched, can be null - for unrestricted
	 * @return column SQLColumn
	 */
	public final SQLColumn getColumn(String colName, String colTable, SQLCollection tableList){
		return getColumn(colName, null, colTable, tableList, true, true);
	}
	public final SQLColumn getColumn(String colName, String colTable, SQLCollection tableList, boolean obligarResolucionUnica){
		return getColumn(colName, null, colTable, tableList, true, obligarResolucionUnica);
	}
	public final SQLColumn getColumn(XNode xmNode){
		return getColumn(xmNode, null, true, true);
	}
	public final SQLColumn getColumn(XNode xmNode, SQLCollection tableList){
		return getColumn(xmNode, tableList, true, true);
	}
	/**
	 * Tables are tried one at a time from last to first without throwing, so a column in a later
	 * table shadows one with the same name in an earlier table. It throws only after all tables
	 * miss.
	 */
	public final SQLColumn getColumnReverseOrder(XNode xmNode, SQLCollection tableList){
		//quick return for an empty collection of tables to check
		if(tableList.count()==0)
			return getColumn(xmNode, tableList, true, true);
		SQLCollection singleTable;
		SQLColumn foundCol;
		for(int i=tableList.count()-1;i>=0;i--){
			//simple approach, when tables are in an arbitrary order
			singleTable=new SQLCollection();
			singleTable.add(tableList.getItem(i));
			foundCol=getColumn(xmNode, singleTable, false, true);
			if(!foundCol.isUndefined())
				return foundCol;
		}
		throw new In2testException("SQLSchema.getColumn", Msg.get("Can't determine the type of column",
				"No se puede determinar el tipo de la columna")+" "+xmNode.value()+" "+Msg.get("in tables:",
						"en las tablas:")+" "+	tableList.fullNames());
	}
	/**
	 * Returns a column with all the possible known information contained in the schema,
	 * identified by xnode visible in the xml document.
	 * @param xmNode XNode that contains column item
	 * @param tableList restrict the list of tables to be searched, can be null - for unrestricted
	 * @param throwIfNotFound throw exception if column not found
	 * @param obligarResolucionUnica unique column dully qualified needed
	 * @return column SQLColumn
	 */
	public final SQLColumn getColumn(XNode xmNode, SQLCollection tableList, boolean throwIfNotFound, boolean obligarResolucionUnica){
		// default table name: still undefined for simple column and expressions
		String colTable = "";
		String colName;
		boolean isXml = false;
		if(xmNode.isText()){
			colName = String.valueOf(xmNode.innerText()).trim();
		}
		else if(xmNode.name().equalsIgnoreCase("text")){
			colName = String.valueOf(xmNode.getAttribute("value")).trim();
			colTable = String.valueOf(xmNode.getAttribute("table")).trim();
		}
		else if(SQLKeyword.key(xmNode).isColumnInSQL86OuterJoin()){
			colName = SQLKeyword.key(xmNode.firstChild()).getName();
			colTable = String.valueOf(XNode.getAttributeSafe(xmNode.firstChild(), "table")).trim();
		}
		else {
			// expression, the whole xml is used as the name
			colName=String.valueOf(xmNode.outerXml()).trim();
			isXml=true;
		}
		SQLColumn col = getColumn(colName, xmNode, colTable, tableList, throwIfNotFound, obligarResolucionUnica);	// pass table reference to operate with SQL86 outer joins
		if(isXml && !col.isUndefined() && col.hasUndefinedType()) {
			// if generated SQLColumn, check column datatype
			inferExpressionType(col, tableList, throwIfNotFound, obligarResolucionUnica);
		}
		return col;
	}
	
	/**
	 * The column is registered as a non-column, so later lookups of the same name resolve to it.
	 * Matching is case-insensitive and the first registration wins.
	 */
	public final SQLColumn setColumnDataType(SQLColumn col, int dataType){
		col.setDataType(dataType);
		nonColumnList.add(col);
		return col;
	}
	private SQLTable getTable(String tabName, String tabAlias){
		tabAlias=tabAlias.trim();
		tabName=tabName.trim();
		if(tabName == null || tabName.length()==0)
			throw new In2testException("SQLSchema.getTable", "Table not specified");

		// When no separate alias is given, the name itself may carry one. For example, "emp e" or
		// "emp AS e" split into 2 or 3 words, and the middle word must then be AS. Bracketed names
		// are split on [ ].
		if(tabAlias==null || tabAlias.length()==0){
			String originalTabName=tabName;
			String[] tabNameAlias;
			if (tabName.contains("["))
				tabNameAlias=StrQuoted.splitQuotedWords(tabName, '[', ']');
			else tabNameAlias=StrQuoted.splitQuotedWords(tabName);
			int numItems=tabNameAlias.length;
			tabName=tabNameAlias[0];
			if(numItems == 2) {	//no AS
				tabAlias=tabNameAlias[1];
			}
			if(numItems == 3) {	//with AS
				String asClause=tabNameAlias[1];
				if( ! asClause.toLowerCase().trim().equals("as")) {
					throw new In2testException("SQLSchema.getTable", "Expected AS in aliased table: "+originalTabName);
				}
				tabAlias=tabNameAlias[2];
			}
		}
		//default qualification of identifiers must be done early, without losing catalog and schema information
		SchemaTableIdentifier sti =
				new SchemaTableIdentifier(dbcatalog, dbschema, tabName, true);
		tabName=sti.getDefaultQualifiedTableName(dbcatalog, dbschema);
		//the alias is normally unqualified, but we must maintain the requested table
		if(tabAlias!=null && tabAlias.length()>0) {
			SchemaTableIdentifier sta =
					new SchemaTableIdentifier("", "", tabAlias, true);
			tabAlias=sta.getDefaultQualifiedTableName("", "");
		}
		//lookup an existing table with the given name
		for (int i=0; i<tableList.count(); i++){
			SQLTable t=(SQLTable)tableList.getItem(i);
			if (t.equals(tabName, tabAlias)){
				return t;
			}
		}
		// Load schema if not loaded
		return load(tabName, tabAlias);
	}
		
	public final SQLTable getTable(String tabName){
		return getTable(tabName, "");
	}
	
	public final SQLTable getTable(XNode xmNode){
		String tabAlias=SQLAlias.getAlias(xmNode);
		SQLKeyword xkNode=SQLKeyword.key(xmNode);
		if(xkNode.mayBeNamedTable()){
			String tabName=SQLKeyword.key(xmNode).getName();
			return getTable(tabName, tabAlias);
		}
		else if(xkNode.isDerivedTable()){
			//automatically generate a unique prefix $DERIVED$TABLE$-
			//whenever a derived table has no alias
			if(tabAlias==null || tabAlias.length()==0){
				derivedTableCount++;
				tabAlias=DERIVED_TABLE_PREFIX+derivedTableCount;
			}

			SchemaTableIdentifier sti =
					new SchemaTableIdentifier("", "", tabAlias, true);
			String tabName="";
			//the name if present has to be normalized
			if(tabAlias.length()>0) {
				tabName = sti.getDefaultQualifiedTableName("", "").toLowerCase();
			}
			//lookup an existing table with the given name
			for (int i=0; i<tableList.count(); i++){
				SQLTable t=(SQLTable)tableList.getItem(i);
				if (t.equals(tabName, "")){
					return t;
				}
			}
			//loading of a derived table not yet in the schema is not supported
			throw new In2testException("SQLSchema.getTable", "loading of derived table "+tabName+" not implemented");
		}
		else {
			throw new In2testException("SQLSchema.getTable", "invalid table specification");
		}
	}
	
	//Without a table it can only be solved if unique in all the schema
	//col can have table prefix or not
	public final SQLColumn findColumn(String col, String colTable){
		return findColumn(col,colTable,null,true);
	}
	
	/**
	 * 
	 * @param col
	 * @param colTable
	 * @param restrictTableList restrict the tables in which column will be looked for
	 * @param obligarResolucionUnica
	 * @return the column found, or null
	 */
	public final SQLColumn findColumn(String col, String colTable,SQLCollection restrictTableList, boolean obligarResolucionUnica){
		col=col.trim();
		colTable=colTable.trim();
		int c0ascii=Chars.asc(col.substring(0,1).toLowerCase());
		if (c0ascii<Chars.asc("a") && c0ascii!=Chars.asc("\"") && c0ascii!=Chars.asc("[")) return null;
		if (c0ascii>Chars.asc("z") && c0ascii!=Chars.asc("\"") && c0ascii!=Chars.asc("[")) return null;
		//quote of the original name, kept to assign it to the resolved column
		String colQuote = SchemaSimpleIdentifier.getQuote(SchemaSimpleIdentifier.getLastComponent(col));	//pass to the dequote parser any dots in the quoted name
		String tabl = "";
		//the same rules to qualify identifiers must be applied when we received a column with 3 names and we want to find it
		SchemaColumnIdentifier colIdentifier =
				new SchemaColumnIdentifier(dbcatalog, dbschema, col, true);
		col=colIdentifier.getCol();	//qualified column
		//qualified table for the column
		if(colIdentifier.getTabId()!=null)
			tabl=colIdentifier.getTabId().getDefaultQualifiedTableName(dbcatalog, dbschema).toLowerCase();
		//sets a specific table and normalize to lowercase. 
		if(colTable!=null && colTable.length()>0) {
			SchemaTableIdentifier tabIdentifier = new SchemaTableIdentifier(dbcatalog, dbschema, colTable, true);
			tabl = tabIdentifier.getDefaultQualifiedTableName(dbcatalog, dbschema).toLowerCase();
		}
		//specific table or the whole currently loaded database
		SQLCollection tablasABuscar;
		if(restrictTableList==null)
			tablasABuscar=this.tableList;
		else tablasABuscar=restrictTableList;
		
		SQLColumn colResuelta=null;
		
		// An unqualified name is searched in every candidate table and must be unique unless
		// overrideStrictMode was called. A qualified name that misses in the restricted list is
		// retried against all loaded tables.
		if(tabl==null || tabl.length()==0) {
			colResuelta=tablasABuscar.findColumnByName(col, obligarResolucionUnica && !overrideResolucionUnica);
		} else{
			colResuelta=tablasABuscar.findColumnByName(tabl, col);
			if(colResuelta==null)
				colResuelta=this.tableList.findColumnByName(tabl, col);	//when there was a column with a table prefix
		}
		//colResuelta may be null
		if(colResuelta!=null) {
			// This fills in the quote on the shared resolved column object only when it has none
			// yet, so the first quoting seen sticks for later lookups.
			if("".equals(colResuelta.colQuote))
				//no assigned quote, preserve this quote to the name if present
				colResuelta.colQuote=colQuote;
		}
		return colResuelta;
	}
	//only instantiated the first time
	private SQLColumn findPseudoColumn(String col) {
		if(pseudoColumnsList==null)
			pseudoColumnsList=getPseudoColumnTables();
		return pseudoColumnsList.findColumnByName(col, false);
	}
	/**
	 * Each DBMS gets its own set of pseudo-tables. All of them are marked T_PSEUDO so their
	 * columns can be resolved like ordinary columns.
	 */
	private SQLCollection getPseudoColumnTables() {
		// Pseudo-columns (system variables and functions without parameters) are defined
		// as columns of pseudo-tables, depending on the DBMS
		
		SQLCollection c=new SQLCollection();
		if(getDbmsType().isOracle()) {
			SQLTable t;
			t=new SQLTable("$SQL92$SYSTEM$VARIABLES$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_DATE", SQLKeyword.DT_DATE, "date", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_TIMESTAMP", SQLKeyword.DT_DATETIME, "timestamp", true, false, "", ""));
			c.add(t);
			t=new SQLTable("$ORACLE$PSEUDO$COLUMNS$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("ROWNUM", SQLKeyword.DT_INTEGER, "number", true, false, "", ""));
			t.add(new SQLColumn("ROWID", SQLKeyword.DT_INTEGER, "number", true, false, "", ""));
			t.add(new SQLColumn("SYSDATE", SQLKeyword.DT_DATE, "date", true, false, "", ""));
			c.add(t);
		}
		else if(getDbmsType().isSQLServer()) {
			SQLTable t;
			t=new SQLTable("$SQL92$SYSTEM$VARIABLES$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("CURRENT_USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			t.add(new SQLColumn("USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			t.add(new SQLColumn("SESSION_USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			t.add(new SQLColumn("SYSTEM_USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			c.add(t);
			t=new SQLTable("$SQLSERVER$SYSTEM$FUNCTIONS$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("CURRENT_TIMESTAMP", SQLKeyword.DT_DATETIME, "datetime", true, false, "", ""));
			c.add(t);
		}
		else {	// other DBMS
			SQLTable t;	// NOTE: all this entries are functions with pseudo-table column syntax
			t=new SQLTable("$SQL92$SYSTEM$VARIABLES$", this);
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
			t.add(new SQLColumn("CURRENT_USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			t.add(new SQLColumn("USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			t.add(new SQLColumn("SESSION_USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			t.add(new SQLColumn("SYSTEM_USER", SQLKeyword.DT_CHARACTER, "varchar", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_DATE", SQLKeyword.DT_DATE, "date", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_TIME", SQLKeyword.DT_TIME, "time", true, false, "", ""));
			t.add(new SQLColumn("CURRENT_TIMESTAMP", SQLKeyword.DT_DATETIME, "timestamp", true, false, "", ""));
			c.add(t);
		}
		return c;
	}
	
	private SQLColumn findNoColumn(String col){
		for (int i=0; i<nonColumnList.count(); i++){
			SQLColumn c=(SQLColumn)nonColumnList.getItem(i);
			if (c.name().equalsIgnoreCase(col)){
				return c;
			}
		}
		return null;
	}
	
	/**
	 * This only resolves names used in GROUP BY or ORDER BY against select-list aliases of the
	 * enclosing query. When several aliases match, the last one wins. Any failure is logged and
	 * returns null.
	 */
	public final SQLColumn findAliasColumn(String colName, XNode colXml){
		SQLColumn col=null;
		XNode xmNode=null;
		try {
				xmNode=XNode.getFirstParent(colXml.ownerDocument().firstChild(), colXml, SQLKeyword.KW_TOPLEVEL);
				SQLKeyword key=SQLKeyword.key(xmNode);
				if(key.is(Str.concat("groupby", "orderby"))){
					xmNode=xmNode.parentNode();
					//no strict compatibility, just check the last union block here
					if(SQLKeyword.key(xmNode.firstChild()).is("unionblock"))
						xmNode=xmNode.firstChild();
					SQLCollection listaTablas;
					SQLCollection listaSelect;
					listaTablas = SQLPatterns.elementList(this, xmNode, "from");
					listaSelect = SQLPatterns.elementList(this, xmNode, "select", listaTablas);
					for(int i=0; i<listaSelect.count(); i++){
						SQLColumn item = (SQLColumn) listaSelect.getItem(i);
						if(item.getAlias().equalsIgnoreCase(colName)){
							col=item;
						}
					}
				} 
		} catch(RuntimeException ex){
			Log.warn("SQLSchema.findAliasColumn: Can't get alias Column", ex);
		}
		return col;
	}
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public static void buscaAlgunPadreAttr(XNode xmNode,
			String attr1, String attr2, Object[] schemaNodeAndName){
		if (xmNode==null){
			schemaNodeAndName[0]=null;
		}
		else{
			if (xmNode.isElement()){
				String nom1=xmNode.getAttribute(attr1);
				if (nom1==null || nom1.length()==0){
					if (attr2!=null && attr2.length()>0){
						nom1=xmNode.getAttribute(attr2);
					}
				}
				if (nom1!=null && nom1.length()>0){
					schemaNodeAndName[0]=xmNode;
					schemaNodeAndName[1]=nom1;
					return;
				}
			}
			SQLSchema.buscaAlgunPadreAttr(xmNode.parentNode(), attr1, attr2, schemaNodeAndName);
		}
	}
	
	/**
	 * Qualifies table names and foreign keys and processes column names and types
	 */
	private void normalize(){
		List<DbTable> tables = schemaDto.getTables();
		for(DbTable nt : ModelUtil.safe(tables)){
			String ntName = nt.getName();
			SchemaTableIdentifier sti =
					new SchemaTableIdentifier(dbcatalog, dbschema, ntName, true);
			ntName=sti.getDefaultQualifiedTableName(dbcatalog, dbschema);
			nt.setName(ntName);
			List<DbColumn> columns = nt.getColumns();
			for(DbColumn nc : ModelUtil.safe(columns)){
				String ncName = nc.getName();
				//column names processed by the general identifier processor
				ncName = SchemaSimpleIdentifier.processIdentifier(ncName, true);
				nc.setName(ncName);
				String ncType = nc.getDatatype();
				ncType = SchemaSimpleIdentifier.processIdentifier(ncType, true);
				nc.setDatatype(ncType);
				String fkName = nc.getFk();
				//prefix table qualification
				if(fkName != null && fkName.length()>0){
					SchemaColumnIdentifier stc = 
							new SchemaColumnIdentifier(dbcatalog, dbschema, fkName, true);
					fkName = stc.getDefaultQualifiedColumnName(dbcatalog, dbschema);
					nc.setFk(fkName);
				}
			}
		}
		
	}
	/**
	 * returns the dto for the table or null if not found
	 * @param name
	 * @return
	 */
	private DbTable findTableDto(String name) {
		if(tableDtosByName ==null) {
			//the mapping must be built now
			tableDtosByName =new TreeMap<String, DbTable>();
			for(DbTable table: ModelUtil.safe(schemaDto.getTables())) {
				String tableName=table.getName();
				if(tableDtosByName.containsKey(tableName.toLowerCase()))
					throw new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX,
							Msg.get(
							"Table {0} is defined more than once in the schema",
							"La tabla {0} esta definida mas de una vez en el esquema",
							tableName
									));
				tableDtosByName.put(tableName.toLowerCase(), table);
			}
		}
		if(tableDtosByName.containsKey(name.toLowerCase()))
			return tableDtosByName.get(name.toLowerCase());
		return null;
	}
	
	/**
	 * This builds a derived table from a column list. A column alias becomes the column name, so
	 * "a AS x" is exposed as column x. A missing name gets the next generated derived-table name.
	 */
	public final SQLTable load(String tName, 
			SQLCollection tColumns){
		if(tName == null || tName.length()==0){
			//automatically generate a unique prefix $DERIVED$TABLE$-
			//whenever a derived table has no alias
			derivedTableCount++;
			tName=DERIVED_TABLE_PREFIX+derivedTableCount;
		}
		SQLTable t = new SQLTable(tName,this);
		t.setTableType(SQLTable.SQLTableType.T_DERIVED);
		t.setAliasOf("");
		SQLColumn ocol,dCol;
		for(int i=0;i<tColumns.count();i++){
			ocol=(SQLColumn) tColumns.getItem(i);
			
			dCol=new SQLColumn(ocol.name(), ocol.getDataType(), ocol.getDDLType(), ocol.isNotNull(), ocol.isKey(), ocol.getDataSize(), ocol.getFk());
			//the alias of ocol, if any, becomes the name of the column
			if (!ocol.getAlias().equals("")){
				dCol.setName(ocol.getAlias());
				dCol.setAlias("");
			}
			dCol.setTable(t);
			t.add(dCol);
		}
		add(t);
		return t;
	}
	
	public final SQLTable load(String tName, String tAlias){
		return load(tName, tAlias, true);
	}
	public final SQLTable load(String tName, String tAlias, boolean multilang){
		
		if(schemaDto==null)
			throw new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX, Msg.get("The database schema is not loaded",
					"El esquema de base de datos no esta cargado"));
		DbTable nodoTabla = findTableDto(tName);
		if(nodoTabla==null)
			throw new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX, Msg.get("Table {0} is not defined in the schema",
					"La tabla {0} no esta definida en el esquema", tName));
		// The DTO's stored name replaces the requested one, so the table keeps the schema's
		// spelling whatever case was asked for.
		tName=nodoTabla.getName();
		
		SQLTable t = new SQLTable(tName, this);
		// An unrecognized table type leaves the type SQLTable assigns by default.
		String attr=nodoTabla.getTabletype().toLowerCase();
		if(attr.equals("table"))
			t.setTableType(SQLTable.SQLTableType.T_TABLE);
		else if(attr.equals("view"))
			t.setTableType(SQLTable.SQLTableType.T_VIEW);
		else if(attr.equals("virtual"))
			t.setTableType(SQLTable.SQLTableType.T_VIRTUAL);
		else if(attr.equals("pseudo"))
			t.setTableType(SQLTable.SQLTableType.T_PSEUDO);
		
		String extIdentity = ModelUtil.safe(nodoTabla.getExtended(), "identity");
		String extEsname = ModelUtil.safe(nodoTabla.getExtended(), "esname");
		String extEnname = ModelUtil.safe(nodoTabla.getExtended(), "enname");
	
		t.setIdentityColumn(extIdentity);
		
		if(!"".equals(extEsname)) {
			t.setSecondaryName(extEsname);
		}
		if(multilang) {
			// english name if defined, else the spanish name as fallback
			if(!extEnname.equals(""))
				t.setAlternativeName("en", extEnname);
			else if(!extEsname.equals(""))
				t.setAlternativeName("es", extEsname);
		}
	
		List<DbColumn> columns = nodoTabla.getColumns();
		Map<String,DbColumn> colDtosByName = new TreeMap<String,DbColumn>();
		for(DbColumn column : ModelUtil.safe(columns)){
			String colName = column.getName();
			// Column names must be unique ignoring case within a table. A duplicate throws before
			// any column of that table is added.
			if(colDtosByName.containsKey(colName.toLowerCase()))
				throw new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX,
						Msg.get("Column {0} is defined more than once in table {1}",
						"La columna {0} esta definida mas de una vez en la tabla {1}",
						colName,
						tName
					));
			colDtosByName.put(colName.toLowerCase(), column);
			
			boolean isNotNull=false, isKey=false;
			//defaults when not strict
			String ddlType = column.getDatatype();
			int dataType = SQLKeyword.key(ddlType).getGenericDataType();
			String dataSize = column.getSize();
			String fk = column.getFk();
			
				// In non-strict mode an unknown type becomes DEFAULT_COLUMN_DATA_TYPE, with the
				// first DDL name listed for that type, instead of failing.
				if(!strict && dataType == SQLKeyword.DT_UNKNOWN) {
					//if not strict, when unknown type, force default column type
					dataType = DEFAULT_COLUMN_DATA_TYPE;
					ddlType = SQLKeyword.allDataTypes[dataType][0];
				}
			
			// Only "true" in any case sets the flag. Other values count as false and are rejected
			// only in strict mode.
			if(column.getNotnull().equalsIgnoreCase("true"))
				isNotNull = true;
			if(column.getKey().equalsIgnoreCase("true"))
				isKey = true;
			if(strict) {
				if(colName==null || colName.length()==0)
					throw new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX,
							Msg.get("An unnamed column for table {0} can't be loaded from a schema xml file, "
							+ "please use the name attribute",
							"No se puede cargar una columna sin nombre desde archivo de esquema xml, tabla {0}, usar el atributo name",
							tName));
				if(dataType==SQLKeyword.DT_UNKNOWN)
					throw new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX,
							Msg.get("Unsupported or undefined type: {0} for column: {1}, table: {2}",
							"Tipo: {0} no definido o no soportado para la columna: {1}, tabla: {2}",
							ddlType, colName, tName));
				String kat = column.getKey().toLowerCase();
				if(!(kat.equals("true") || kat.equals("false")) && kat != null && kat.length() > 0)
					throw (new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX,
							Msg.get("Wrong value for key attribute in column: {0}, table: {1}",
							"Valor incorrecto de atributo key en la columna {0}, tabla: {1}", colName, tName)));
				String nnat = column.getNotnull().toLowerCase();
				if(!(nnat.equals("true") || nnat.equals("false")) && nnat != null && nnat.length() > 0)
					throw (new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX,
							Msg.get("Wrong value for notnull attribute in column: {0}, table: {1}",
							"Valor incorrecto de atributo notnull en la columna {0}, tabla: {1}", colName, tName)));
			}
			SQLColumn col = new SQLColumn(colName, dataType, ddlType, isNotNull, isKey, dataSize, fk);
			
			col.setCheckIn(column.getCheckin());	//simple comma separated checkin referred to by this column
			
			String extCheckindesc = ModelUtil.safe(column.getExtended(), "checkindesc");
			String extCheckmin = ModelUtil.safe(column.getExtended(), "checkmin");
			String extCheckmax = ModelUtil.safe(column.getExtended(), "checkmax");
			String extEsnameCol = ModelUtil.safe(column.getExtended(), "esname");
			String extEnnameCol = ModelUtil.safe(column.getExtended(), "enname");
			String extEncheckin = ModelUtil.safe(column.getExtended(), "encheckin");
			String extEncheckindesc = ModelUtil.safe(column.getExtended(), "encheckindesc");
		
			col.setCheckInDesc(extCheckindesc);
			col.setCheckMin(extCheckmin);
			col.setCheckMax(extCheckmax);
			
			if(!"".equals(extEsnameCol)) {
				col.setSecondaryName(extEsnameCol);
			}
			if(multilang) {
				// english name if defined, else the spanish name as fallback
				if(!extEnnameCol.equals(""))
					col.setAlternativeName("en", extEnnameCol);				// pass as description en (alternate name)
				else if(!extEsnameCol.equals(""))
					col.setAlternativeName("es", extEsnameCol);				// pass as description es (alternate name)
				col.setCheckInEnglish(extEncheckin);
				col.setCheckInEnglishDesc(extEncheckindesc);	//localized description of checkin
				// An English checkin is accepted only when the column's alternative name is
				// English. A Spanish-only name plus an English checkin throws.
				if(!col.getCheckInEnglish().equals("") && !col.getAlternativeLang().equals("en"))
					throw new In2testException(SQL_SCHEMA_LOAD_EXCEPTION_PREFIX,"Localized checkin only valid if name has been localized to english");
			}
			t.add(col);
		}
		
		List<DbCheck> checks = nodoTabla.getChecks();
		for(DbCheck check:ModelUtil.safe(checks)){
			t.addCheckConstraint(check.getColumn(), check.getConstraint());
		}
		
		List<Ddl> ddls = nodoTabla.getDdls();
		for(Ddl ddl:ModelUtil.safe(ddls)){
			String com = ddl.getCommand().toLowerCase();
			if(com.equals("drop")){
				t.setDDLDrop(ddl.getSql());
			}else if(com.equals("create")){
				t.setDDLCreate(ddl.getSql());
			}
		}

		
		// With an alias the table is named by the alias and remembers the real name through
		// aliasOf, so the same table can be loaded once per alias.
		if(tAlias!=null && tAlias.length()>0){
			t.setName(tAlias);
			t.setAliasOf(tName);
		}
		
		add(t);
		Log.write("Cargada tabla en el esquema: "+t.toString());

		return t;
	}
	
	public final SQLSchema loadAllTables(){
		loadAllTables(true);
		return this;
	}
	public final void loadAllTables(boolean multilang){
		if(schemaDto==null)
			throw new In2testException("SQLSchema.loadAllTables", Msg.get("The database schema is not loaded",
					"El esquema de base de datos no esta cargado"));
		// Every DTO table is loaded without an alias, each through load, which adds it to the
		// table list.
		List<DbTable> tables = ModelUtil.safe(schemaDto.getTables());
		for(DbTable table:tables){
			String nomTabla=table.getName();
			load(nomTabla, "", multilang);
		}
	}
	
	public final void unloadAllTables(){
		// Only the table list is replaced. Registered non-columns and the cached pseudo-columns
		// stay, and clones keep their own lists.
		tableList = new SQLCollection();
	}
}
