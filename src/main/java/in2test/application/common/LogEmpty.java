/*
 * Writes the query, schema and any exception text through Log; the message argument itself is not
 * written.
 */
package in2test.application.common;

import in2test.util.ExceptionWrapper;
import in2test.util.Log;

public class LogEmpty implements LogInterface {

    @Override
    public void write(String message, String query, String schema, ExceptionWrapper ex) {
        Log.write("LogEmpty.write");
        Log.write("query: " + query);
        Log.write("schema: " + schema);
        if (ex != null) {
            Log.write("exception: " + ex.toString());
        }
    }

}
