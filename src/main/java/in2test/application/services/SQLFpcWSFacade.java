/*
 * Client for the SQLFpcWS SOAP service, reached through a generated proxy whose endpoint is
 * resolved from the shared configuration when the facade is built. Every proxy failure is wrapped
 * in In2testException.
 */
package in2test.application.services;

import es.uniovi.lsi.in2test.sqlfpcws.SQLFpcWSSoapProxy;

import in2test.util.In2testException;

public class SQLFpcWSFacade extends SQLWSBase {

	private SQLFpcWSSoapProxy wsProxy = new SQLFpcWSSoapProxy();

	/**
	 * The super call checks configuration and sets the shared service name before getUrl resolves
	 * the endpoint from it.
	 */
	public SQLFpcWSFacade() {
		super("SQLFpcWS");
		wsProxy.setEndpoint(getUrl());
	}
	public static void setUrl(String url) {
	    SQLWSBase.setUrl("SQLFpcWS", url);
	}

	/**
	 * Client name and version are added to the options before the call.
	 */
	public String getRules(String sql, String schema, String options) {
		options = reprocess(options);
		try {
			return wsProxy.getRules(sql, schema, options);
		} catch (Throwable e) {
			throw new In2testException("SQLFpcWSFacade.getRules", e);
		}
	}

	public String getTableList(String sql) {
	        try {
	            return wsProxy.getTableNames(sql);
	        } catch (Throwable e) {
	            // getUrl reads the static name, which the most recently built facade of any kind
	            // has set.
	            throw new In2testException("Error connecting web service " + getUrl() + "\n" + "SQLFpcWSFacade.getTableList", e);
	        }
	}
}
