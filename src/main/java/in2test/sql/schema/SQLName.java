/*
 * Both the constructor and name() throw In2testException carrying the not-implemented message, so
 * constructing an SQLName always fails.
 */
package in2test.sql.schema;

import in2test.util.In2testException;
import in2test.util.Msg;

/**
* SQL identifier name (not implemented).
*/
public class SQLName {


public SQLName(final String name) {
   throw new In2testException("SQLName.new", Msg.getMethodNotImplemented());
}


public String name() {
   throw new In2testException("SQLName.name", Msg.getMethodNotImplemented());
}



}
