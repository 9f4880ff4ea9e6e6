/*
 * Builds exceptions whose message starts with a text chosen from an integer code. An optional
 * parameter line and the wrapped cause's message may follow, each separated by "\r\n", and the
 * code itself is kept in customCode. customMessage turns a code into that text by handing an
 * English and a Spanish string to Msg.get. Unlisted codes fall back to a plain "Code n" text. The
 * shorter constructors delegate to the longer ones with an empty parameter.
 */
package in2test.util.sql;

import in2test.util.ExceptionWrapper;
import in2test.util.In2testException;
import in2test.util.Msg;

/**The exception thrown by methods and classes in the package in2test.util.sql*/
public class DataException extends In2testException {

	/**The custom code of the exception
	 * @see DataException.CodeType */
	private int customCode = 0;

	/**
	 * param and e must be non-null, since equals and getMessage are called on them. An empty param
	 * leaves its line out. For example, code 7 with param "jdbc:x" gives customMessage(7), "\r\n",
	 * "jdbc:x", "\r\n" and then the cause's message; e is also passed on as the cause.
	 */
	public DataException( int code, String param, ExceptionWrapper e ) {
		super( "DataException", 	
			customMessage( code ) +
			( param.equals("") ? "" : "\r\n" + param ) +
			"\r\n" +
			e.getMessage(), e
			);
		this.customCode = code;
	}
	
	/**
	 * With the empty param, the message is just the code text, then "\r\n", then the cause's
	 * message.
	 */
	public DataException( int code, ExceptionWrapper e ) {
		this( code, "", e );
	}
	
	/**
	 * Has no cause, so the message is only the code text plus the parameter line when param is not
	 * empty.
	 */
	public DataException( int code, String param ) {
		super( "DataException", customMessage( code ) +
			( param.equals("") ? "" : "\r\n" + param )
			);
		this.customCode = code;
	}

	/**Constructor, taking a code as a predefined exception listed in <code>DataException.CodeType</code>
	 * @param code Code
	  */
	public DataException( int code ) { this( code, "" ); }

	/**Custom exception codes*/
	public class CodeType {
		/**UNDEFINED*/
		public static final int UNDEFINED						= 0;
		/**UNDEFINED_DATABASE*/
		public static final int UNDEFINED_DATABASE			= 1;
		/**READ_EXCEPTION*/
		public static final int READ_EXCEPTION					= 2;
		/**WRITE_EXCEPTION*/
		public static final int WRITE_EXCEPTION				= 3;
		/**WRITE_EXCEPTION_TABLE_NOT_EXISTS*/
		public static final int WRITE_EXCEPTION_TABLE_NOT_EXISTS = 33;
		/**TRANSACTION_EXCEPTION*/
		public static final int TRANSACTION_EXCEPTION			= 39;
		/**BUSY_CONNECTION_EXCEPTION*/
		public static final int BUSY_CONNECTION_EXCEPTION	= 4;
		/**UNSUPPORTED_DBMS*/
		public static final int UNSUPPORTED_DBMS					= 5;
		/**ERROR_LOADING_JDBC_DRIVER*/
		public static final int ERROR_LOADING_JDBC_DRIVER		= 6;
		/**CONNECT_EXCEPTION*/
		public static final int CONNECT_EXCEPTION					= 7;
		/**DISCONNECT_EXCEPTION*/
		public static final int DISCONNECT_EXCEPTION				= 8;
		/**UNSUPPORTED_CONNECTION_TYPE*/
		public static final int UNSUPPORTED_CONNECTION_TYPE	= 9;
		/**NOT_IMPLEMENTED*/
		public static final int NOT_IMPLEMENTED					= 999;

	} //CodeType
	
	/**Get the traslation of the code to message, if there is no message */
	public static String customMessage( int what ) {
		String ms;
		// Each listed code passes its English and Spanish text to Msg.get, which returns the
		// string that is used.
		switch( what ) {
		case CodeType.UNDEFINED_DATABASE: { ms = Msg.get( 
				"Database name not specified", 
				"No se ha especificado el nombre de la base de datos" ); break; }
		case CodeType.READ_EXCEPTION: { ms = Msg.get( 
				"Database read error", 
				"Error en lectura de base de datos" ); break; }
		case CodeType.WRITE_EXCEPTION: { ms = Msg.get( 
				"Database write error", 
				"Error en escritura a base de datos" ); break; }
		case CodeType.WRITE_EXCEPTION_TABLE_NOT_EXISTS: { ms = Msg.get( 
				"Table in update statement does not exists", 
				"No existe la tabla que se intenta actualizar" ); break; }
		case CodeType.TRANSACTION_EXCEPTION: { ms = Msg.get( 
				"Exception in a transaction command", 
				"Excepcion en el metodo que inicia o finaliza una transaccion" ); break; }
		case CodeType.BUSY_CONNECTION_EXCEPTION: { ms = Msg.get( 
				"Connection is busy with the results of another statement", 
				"La conexion esta ocupada con los resultados de otro stmt" ); break; }
		case CodeType.UNSUPPORTED_DBMS: { ms = Msg.get( 
				"Unsupported database management system", 
				"Usupported database management system" ); break; }
		case CodeType.ERROR_LOADING_JDBC_DRIVER: { ms = Msg.get( 
				"Can't load the JDBC driver", 
				"No se puede cargar el driver JDBC" ); break; }
		case CodeType.CONNECT_EXCEPTION: { ms = Msg.get( 
				"Error connecting to database", 
				"Error al conectar con la base de datos" ); break; }
		case CodeType.DISCONNECT_EXCEPTION: { ms = Msg.get( 
				"Error disconnecting from database", 
				"Error disconnecting from the database" ); break; }
		case CodeType.UNSUPPORTED_CONNECTION_TYPE: { ms = Msg.get( 
				"Unsupported connection type", 
				"Tipo de conexion no soportado" ); break; }
		// NOT_IMPLEMENTED takes its text from Msg's own not-implemented message, not from a pair
		// of texts.
		case CodeType.NOT_IMPLEMENTED: { ms = Msg.getMethodNotImplemented(); break; }
		// Catches UNDEFINED as well, since 0 has no case of its own: code 0 gives "Code 0" and an
		// unknown 12 gives "Code 12".
		default: ms = "Code " + what;	
		}
		return ms;
	} 	

	
}
