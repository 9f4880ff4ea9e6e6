package in2test.application.services;

/**
 * Client of the service that generates the full predicate coverage rules (SQLFpc) of a query.
 */
public class SqlFpcServiceFacade extends SqlServiceFacadeBase {

	public SqlFpcServiceFacade(String url) {
		super(url);
	}

	public String getRulesXml(String sql, String schema, String options) {
		return post(sql, schema, options);
	}
}
