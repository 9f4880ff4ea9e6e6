package in2test.sql.runner;

import in2test.sql.query.io.SQLKeyword;
import in2test.sql.query.io.SQLParser;
import in2test.sql.query.params.DataParameters;
import in2test.util.In2testException;
import in2test.util.Log;
import in2test.util.Str;
import in2test.util.dbms.DbmsType;
import in2test.util.sql.Data;
import in2test.util.xml.XHIterator;
import in2test.util.xml.XIterator;
import in2test.util.xml.XNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SQLRunner extends SQLRunnerBase
{
	private boolean optimizeUnionMutantComparison = false;
	private boolean optimizeOutputRowLimit = false;

	private DbmsType dbms = null;
	private RuleComparer comparer;
	
	public SQLRunner(XNode xn)
	{
		super(xn);
	}

	public SQLRunner(String str, boolean isFile)
	{
		super(str, isFile);
	}
	
	/**
	 * A new comparer is built on every run. Expected rows are loaded only for mutation rules, and
	 * more than one parameter set is rejected before any query is run.
	 */
	protected void runBegin(Data db, String sql, DataParameters param)
	   	throws SQLException
	{
		setRecoveryQuery(sql, param);
		dbms = db.getDbmsType();
		comparer = new RuleComparerWithOrder(db);
		
		if(rType == RuleType.MUTATION)
		{
			if(param != null && param.size() > 1)
				throw new In2testException("SQLRunner", "Running mutants with multiple parameter sets is not allowed yet");

			// Mutants are judged against these rows, so this must run before any runBody call.
			comparer.setExpected(db, sql, param);	
		}
	}
	
	protected boolean runBody(Data db, String sql, String sqlRule, DataParameters param, RuleAttributes attrs,
	                                      String parsedSql, XNode xDescription, RuleResult thisResult, int timeout)
		throws SQLException
	{
		boolean ruleDead;
		
		if(optimizeOutputRowLimit)
		{
			SQLRunnerOptimizer optimizer = new SQLRunnerOptimizer();
			// Tries to optimize rules by returning only N+1 rows. N is the number of records
			// produced by the generating query
			long maxRows ;
			if(rType == RuleType.MUTATION)
			{
				// Mutation testing cares about differences. As soon as there is a difference, processing can stop
				// I am using N+1 as the max number of rows to test for differences
				maxRows = comparer.rowSize() + 1;
			}
			else
			{
				// fully predicate coverage cares about the existence of records at all
				maxRows = 1;
				// Additional optimization, removes extraneous group bys in non-scalar queries
				sqlRule = optimizer.removeGroupByIfNoHaving(sqlRule);
			}
			sqlRule = optimizer.getSqlWithMaxRows(dbms, sqlRule, maxRows);
		}
		
		if(rType == RuleType.MUTATION)
		{
			if(optimizeUnionMutantComparison)
				ruleDead = ! comparer.equalOutputsOpt(db, sqlRule, param, xDescription, sql, parsedSql, timeout);
			else
				ruleDead = ! comparer.equalOutputs(db, sqlRule, param, timeout);
		}
		else if(rType == RuleType.FULLPREDICATE)
		{
			// A full-predicate rule counts as dead when its query returns at least one row.
			ruleDead = ! comparer.emptyOutput(db, sqlRule, param, timeout);
		}
		else
		{
			throw new In2testException("SQLRunner.runBody", "Unknown rule type: " + rType);
		}
		
		return ruleDead;
	}

	/**
	 * Releases the expected rows held for the run.
	 */
	protected void runEnd()
	{
		if(comparer != null)
			comparer.close();
	}
	
	public void setOptimizeUnionMutantComparison(boolean optimize)
	{
		this.optimizeUnionMutantComparison = optimize;
	}
	
	/**
	 * Enabling the row limit also turns off the union comparison. Calling
	 * setOptimizeUnionMutantComparison afterwards turns it back on, so call order matters.
	 */
	public void setOptimizeOutputRowLimit(boolean optimize)
	{
		this.optimizeOutputRowLimit = optimize;
		this.optimizeUnionMutantComparison = false;
	}

	/**
	 * Rules are paired by position with the other runner's rules, and counts must match. Gain and
	 * loss are written into this runner's rules and summary. Example: before 2 dead, after 5 dead
	 * gives a gain of 3. The notes list 1-based rule numbers, such as "L: 3 G: 2 5 ".
	 */
	public String compareTo(SQLRunner other)
	{
		XNode thisSummary = getSummarySection();
		
		int thisCount = getRuleCount();
		int otherCount = other.getRuleCount(); //dece tener el mismo numero de mutants que el archivo en memoria
		if(thisCount != otherCount)
			throw new In2testException("SQLRunner.compareTo", "Runners have different number of rules");

		// Counts are already equal here, so this is the case where both are zero.
		if((thisCount == 0) || (otherCount == 0))
		{
			thisSummary.setAttribute("gain", "0");
			thisSummary.setAttribute("loss", "0");
			return "";
		}
		
		XIterator xAfter = getRulesRoot().getIterator();
		XIterator xBefore = other.getRulesRoot().getIterator();
		
		int allGain = 0; 
		int allLoss = 0;
		
		StringBuilder allGainRules = new StringBuilder();
		StringBuilder allLossRules = new StringBuilder(); 
		StringBuilder allBeforeError = new StringBuilder();
		StringBuilder allAfterError = new StringBuilder();
		
		int ruleCount = 0;
		
		while(xAfter.hasNext())
		{
			ruleCount++;
			
			// Called to move to the next rule, matching how these iterators advance in the while
			// loops. It cannot run out because the counts are equal.
			xBefore.hasNext();
			RuleResult rBefore = other.newRuleResult(xBefore.getNode());
			
			RuleResult rAfter = newRuleResult(xAfter.getNode());
			
			//Analiza si hubo ganancia y en tal caso muestra donde
			int gain = 0;
			int loss = 0;
			if(rAfter.dead > rBefore.dead)
				gain = rAfter.dead - rBefore.dead;
			if(rAfter.dead < rBefore.dead)
				loss = rBefore.dead - rAfter.dead;
			
			allGain+= gain;
			allLoss+= loss;
			if(gain > 0)
				allGainRules.append(String.valueOf(ruleCount) + " ");
			if(loss > 0)
				allLossRules.append(String.valueOf(ruleCount) + " ");
			if(rBefore.errorCount > 0)
				allBeforeError.append(String.valueOf(ruleCount) + " ");
			if(rAfter.errorCount > 0)
				allAfterError.append(String.valueOf(ruleCount) + " ");
			
			XNode thisRule = xAfter.getNode();
			thisRule.setAttribute("gain", String.valueOf(gain));			
			thisRule.setAttribute("loss", String.valueOf(loss));
		}
		
		thisSummary.setAttribute("gain", String.valueOf(allGain));
		thisSummary.setAttribute("loss", String.valueOf(allLoss));

		StringBuilder notes = new StringBuilder();
		if(allLossRules.length() != 0)
			notes.append("L: ").append(allLossRules);
		if(allGainRules.length() != 0)
			notes.append("G: ").append(allGainRules);
		if(allBeforeError.length() != 0)
			notes.append("be: ").append(allBeforeError);
		if(allAfterError.length() != 0)
			notes.append("ae: ").append(allAfterError);
			
		thisSummary.setAttribute("fnotes", notes.toString());
		return notes.toString();
	}

	/**
	 * Valid only after compareTo has written the gain attribute.
	 */
	public int getGain()
	{
		return Integer.parseInt(getSummarySection().getAttribute("gain"));
	}
	
	public int getLoss()
	{
		return Integer.parseInt(getSummarySection().getAttribute("loss"));
	}

	/**
	 * Holds the expected output as string rows. SQL NULL is stored as the text "NULL", so a column
	 * holding the string "NULL" compares equal to a null.
	 */
	private class RuleComparer
	{
		private int columnCount = 0;
		private List<String[]> rows = null;

		public synchronized String[] row(int i)
		{
			return rows.get(i);
		}
		
		public int rowSize()
		{
			return (rows != null) ? rows.size() : 0;
		}

		public void close()
		{
			if(rows != null)
			{
				rows.clear();
				rows = null;
			}

			columnCount = 0;
		}

		public void setExpected(Data db, String sql, DataParameters param)
			throws SQLException
		{
			ResultSet rs = runnerOpenQuery(db, sql, param, -1, -1, -1);
		
			//Get column count
			columnCount = db.getColumnCount(rs);
			
			//Step through the rows, add them to the list
			rows = new ArrayList<String[]>();
			while(rs.next())
			{
				String[] row = new String[columnCount];
				
				for(int i=0 ; i<columnCount ; i++)
					row[i] = Str.coalesce(rs.getString(i + 1), "NULL");

				rows.add(row);
			}
		
			runnerCloseQuery(db, rs);
		}

		/**
		 * The count checks run only for the listed subtypes, and they can only prove a difference.
		 * When no difference is found, the full row comparison still runs.
		 */
		public boolean equalOutputsOpt(Data db, String sql, DataParameters param, XNode xDescription, String sqlOriginal, String parsedSqlOriginal, int timeout)
			throws SQLException
		{
			boolean equal = true;
			
			//Diferentiates if it is an optimizable mutant
			boolean optimize = false;
			
			XIterator xi = xDescription.getIterator("subtype", "", "");
			if(xi.hasNext())
			{
				String subtype = xi.getNode().innerText();
				if(subtype.equals("JOIN") || subtype.equals("RORJ") || 
				   subtype.equals("LCRJ") || subtype.equals("IRCCJ"))
				{
					optimize = true;
					Log.write("Optimized comparison for large mutants. Mutant subtype: " + subtype);
				}
				else
				{
					Log.write("Mutant subtype: " + subtype);
				}
			}
			
			// Only UNION ALL counts are compared, and the mutant is killed only when its count is
			// larger. If "UNION SELECT" does not appear after compression, nothing is compared
			// here.
			if(optimize && (!(parsedSqlOriginal.equals(""))) && Str.contains(sql, "UNION"))
			{
				String compressedSql = Str.compress(sql);
				if(Str.contains(compressedSql, "UNION SELECT"))
				{
					Log.write("Query contains UNION");
					//Builds and runs union all query
					String unionAllSql = Str.replace(compressedSql, "UNION SELECT", "UNION ALL SELECT"); 
					unionAllSql = "SELECT count(*) from (" + unionAllSql + ")";
					ResultSet rs = runnerOpenQuery(db, unionAllSql, param, 0, 0, 0);
					rs.next();
					
					//Gets mutated query records count
					int rowCount = Integer.parseInt(rs.getString(1));
					runnerCloseQuery(db, rs);
	
					
					//Builds and runs union all query for original sql
					compressedSql = Str.compress(parsedSqlOriginal);
					String unionAllSqlOriginal = Str.replace(compressedSql, "UNION SELECT", "UNION ALL SELECT"); 
					unionAllSqlOriginal = "SELECT count(*) from (" + unionAllSqlOriginal + ")";
					ResultSet rsOriginal = runnerOpenQuery(db, unionAllSqlOriginal, param, 0, 0, 0);
					rsOriginal.next();
	
					//Gets original query records count
					int rowCountOriginal = Integer.parseInt(rsOriginal.getString(1));
					
					//Kills mutants, as the mutated union all produces more rows than the original
					runnerCloseQuery(db, rsOriginal);
					Log.write("Original UNION ALL query has " + rowCountOriginal + " records");
					Log.write("Mutated  UNION ALL query has " + rowCount + " records");
					
					if(rowCount > rowCountOriginal)
					{			
						Log.write("mutated UNION ALL query detects differences");
						//Diference found
						equal = false;
					}
				}
			}
			else if (optimize)
			{
				// Optimize no parsed sql strings and big queries
				
				//Builds and runs query count
				String sqlCountMutated= "SELECT count(*) FROM (" + sql + ")";
				ResultSet rsCount = runnerOpenQuery(db, sqlCountMutated, param, 0, 0, 0);
				rsCount.next();
				//Gets mutated query records count
				int rowCount = Integer.parseInt(rsCount.getString(1));
				runnerCloseQuery(db, rsCount);					
				if (rowCount != rowSize())
				{
					// Diference found
					Log.write("Detected differences: mutated query has " + rowCount + " rows, original query has "+ rowSize() + " rows.");
					//Diference found
					equal = false;
				}
			}
			if(equal)
			{
				//Runs the full comparison if it has not produced a difference yet
				return equalOutputs(db, sql, param, timeout);
			}		
			return equal;
		}

		/**
		 * Rows are compared by position, so both outputs need the same order. Fetching stops one
		 * row past the expected count.
		 */
		public boolean equalOutputs(Data db, String sql, DataParameters param, int timeout)
			throws SQLException
		{
			//Run using my mutant testing limit, also, preparing statement					
			ResultSet rs = runnerOpenQuery(db, sql, param, rowSize() + 1, timeout, 0);
			
			int rowCount = 0;
			// The finally closes the query on every return, and when fetching or reading throws.
			try
			{
				while(rs.next())
				{
					//Verifies whether the mutant produces more rows of output
					rowCount++;
					// The mutant returned more rows than expected.
					if(rowCount > rowSize())
					{
						return false;
					}
					
					//Compares outputs
					String[] expectedRow = row(rowCount - 1);
					for(int i=0 ; i<columnCount ; i++)
					{
						if(! expectedRow[i].equals(Str.coalesce(rs.getString(i + 1), "NULL")))
						{
							return false;
						}
					}
				}
			}
			finally
			{
				runnerCloseQuery(db, rs);
			}
			// The mutant returned fewer rows than expected.
			if(rowSize() != rowCount)
				return false;
			
			return true;
		}

		protected boolean emptyOutput(Data db, String sql, DataParameters param, DbmsType dbms, int timeout)
			throws SQLException
		{
			// The public overload passes null, so only the fetch limit of 1 applies there.
			if(dbms != null)
				sql = dbms.getSqlLimitRows(sql, 1);
			ResultSet rs = runnerOpenQuery(db, sql, param, 1, timeout, 0);

			boolean hasRows;
			try
			{
				hasRows = rs.next();
			}
			finally
			{
				runnerCloseQuery(db, rs);
			}

			return ! hasRows;
		}
	
		public boolean emptyOutput(Data db, String sql, DataParameters param, int timeout)
		throws SQLException
		{
			return emptyOutput(db, sql, param, null, timeout);
		}
	}	

	/**
	 * Appends the same ORDER BY to the expected query and to each mutant, so the positional
	 * comparison does not depend on the row order the database chooses.
	 */
	private class RuleComparerWithOrder extends RuleComparer
	{
		String sqlOrder = "";
		public RuleComparerWithOrder(Data db)
		{
			super();
		}	

		public void setExpected(Data db, String sql, DataParameters param)
			throws SQLException
		{
			// Get "ORDER BY" for the SQL
			sqlOrder = getSQLOrderBy(db.getDbmsType(), sql);
			// Remove leading parenthesis, if they exist in the in2test coded SQL expression
			sql = SQLParser.removeLeadingChars(sql);
			super.setExpected(db, sql + sqlOrder, param);			
		}
		
		public boolean equalOutputs(Data db, String sql, DataParameters param, int timeout)
			throws SQLException
		{
			return super.equalOutputs(db, sql + sqlOrder, param, timeout);						
		}
		
		private String getSQLOrderBy(DbmsType dbms, String sql)
		{
			// Gets number of columns
			SQLParser parser = new SQLParser(sql);
			XNode xQuery = parser.getXML();
			// Gets select node
			XHIterator xhi = xQuery.getHIterator();
			XNode xSelect = null;
			while(xhi.hasNext())
			{
				if(SQLKeyword.key(xhi.getNode()).is(SQLKeyword.KW_SELECT))
				{
					xSelect = xhi.getNode();
					break;
				}
			}			
			if(xSelect == null)
				throw new In2testException("SQLRunner.getSQLOrderBy", "Select node can't be null");
			// Gets number of commas, this gives the number of columns of the RS 
			XIterator xsi = xSelect.getIterator();
			int numSelectFields = 0;
			while(xsi.hasNext())
			{
				if(SQLKeyword.key(xsi.getNode()).is("coma"))
					numSelectFields++;
			}
			// The column count is the comma count plus one. "SELECT a, b, c" has 2 commas, giving
			// ORDER BY 1 , 2 , 3.
			numSelectFields++;

			//Gets "ORDER BY" clauses
			XIterator xoi = xQuery.getIterator();
			boolean hasOrderBy = false;
			while(xoi.hasNext())
			{
				if(SQLKeyword.key(xoi.getNode()).is("orderby"))
					hasOrderBy=true;				
			}
			
			StringBuilder order = new StringBuilder();
			// No suffix is added when the query already orders its rows, or on SQL Server.
			if(! hasOrderBy && ! dbms.isSQLServer())
			{
				order.append(" ORDER BY ");
				for(int i=0 ; i<numSelectFields ; i++)
					order.append((i == 0 ? "" : " , ") + String.valueOf(i+1));
			}
			
			return order.toString();
		}	
	}	
	
	public void close()
	{
		super.close();
		
		if(comparer != null)
		{
			comparer.close();
			comparer = null;
		}
	}
	
}
