package in2test.util.sql;

import in2test.util.In2testException;

/**Class to load the JDBC driver
 * The JDBC driver is itself a java class (Very smart)
 */
public class JdbcDriver {
	/**The name of the last driver class loaded*/
	private static String lastDriverLoaded = "";
	/**Return the last driver loaded*/
	public static String getLastDriverLoaded() { return lastDriverLoaded; }
	/**Set the last driver loaded*/
	public static void setLastDriverLoaded( String lastDriverLoaded ) {
		JdbcDriver.lastDriverLoaded = lastDriverLoaded;
	}
	/**Load the jdbc driver
	 * 
	 * @param driverName Full name of the driver class
	 */
	public static void loadDriverClass( String driverName ) {
		try {
			// Loading the class runs its static initializer. lastDriverLoaded changes only if the
			// class is found.
			Class.forName( driverName );
			lastDriverLoaded = driverName;
	    } catch( ClassNotFoundException e ) {
	        throw new In2testException( "Can't load the JDBC driver "+driverName, e );
		}
	}
	
	/**
	 * This resets only the recorded name; no driver is removed from DriverManager.
	 */
	public static void unloadDriverClass() { lastDriverLoaded = ""; }
}
