package in2test.application.services;

/**
 * Client of the service that generates the mutants (SQLMutation) of a query.
 */
public class SqlMutationServiceFacade extends SqlServiceFacadeBase {

	public SqlMutationServiceFacade(String url) {
		super(url);
	}

	public String getMutantsXml(String sql, String schema, String options) {
		return post(sql, schema, options);
	}
}
