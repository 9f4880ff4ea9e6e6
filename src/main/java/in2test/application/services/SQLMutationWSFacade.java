/*
 * Client for the SQLMutationWS SOAP service that returns mutants as a string, optionally receiving
 * them gzip-compressed and decompressing them locally.
 */
package in2test.application.services;

import es.uniovi.lsi.in2test.sqlmutationws.SQLMutationWSSoapProxy;

import in2test.util.GZip;
import in2test.util.In2testException;

public class SQLMutationWSFacade extends SQLWSBase {

	private SQLMutationWSSoapProxy wsProxy;

	public SQLMutationWSFacade() {
		// The super call checks configuration and records the service name that getUrl then
		// resolves.
		super("SQLMutationWS");
                wsProxy = new SQLMutationWSSoapProxy();
		wsProxy.setEndpoint(getUrl());
	}
	public static void setUrl(String url) {
	    SQLWSBase.setUrl("SQLMutationWS", url);
	}
	/**
	 * When compress is true, the compressed byte response is decompressed with GZip into the
	 * returned string. Any Throwable, including one from decompression, is wrapped.
	 */
	public String getMutants(String sql, String schema, String options, boolean compress) {
		options = reprocess(options);
		try {
			if (compress == false) {
				return wsProxy.getMutants(sql, schema, options);
			} else {
				byte[] zipMutants = wsProxy.getMutantsCompressed(sql, schema, options);
				final GZip decompresser = new GZip();
				return decompresser.decompress(zipMutants);
			}
		} catch (Throwable e) {
			throw new In2testException("SQLMutationWSFacade.getMutants", e);
		}

	}
	/**
	 * Defaults to the uncompressed call.
	 */
	public String getMutants(String sql, String schema, String options) {
		return getMutants(sql, schema, options, false);
	}
}
