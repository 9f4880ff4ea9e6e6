package in2test.sql.query.io;

import in2test.util.xml.XNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple log debugger to trace queries. Queries are printed in SQL rather than in XML.
 */
public class SQLLog {

	private static final Logger logger = LoggerFactory.getLogger(SQLLog.class);

	/**
	 * writes an SQL-log message
	 * 
	 * @param s the message to add to the SQL level, after translating the query to SQL. You must include a "{0}" substring
	 *            which will be replaced by the translated query. If you want to write a line, include "\n" in the message.
	 * @param xmNode the XML node of the SQL that is print according to SQL syntax
	 */
	public static void write(String s, XNode xmNode) {
		// Returning early skips translating the tree to SQL, which would otherwise run on every
		// call even with tracing off.
		if(!logger.isTraceEnabled()) {
			return;
		}
		String sql = SQLWriter.getSQL(xmNode);
		// Every "{0}" is replaced. The message goes to the logger with no arguments, so braces in
		// the SQL are logged literally.
		String msg = s.replace("{0}", sql);
		logger.trace(msg);
	}

	/**
	 * Writes an SQL-log message. Exceptionally, the SQL is printed as XML.
	 * 
	 * @param s the message to add to the SQL level. You must include a "{0}" substring which will be replaced by the XML
	 *            of the query. If you want to write a line, include "\n" in the message.
	 * @param xmNode the XML node of the SQL that is printed as XML, or null.
	 */
	public static void writex(String s, XNode xmNode) {
		if(!logger.isTraceEnabled()) {
			return;
		}
		// Only this variant accepts a null node and prints "null" for it.
		String xsql = xmNode == null ? "null" : xmNode.outerXml();
		String msg = s.replace("{0}", xsql);
		logger.trace(msg);
	}
}
