/*
 * Contract for logging a message together with its SQL query, schema and an optional wrapped
 * exception.
 */
package in2test.application.common;

import in2test.util.ExceptionWrapper;

public interface LogInterface {
    void write(String message, String query, String schema, ExceptionWrapper ex);
}
