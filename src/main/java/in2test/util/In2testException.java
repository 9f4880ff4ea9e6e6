package in2test.util;

/**
 * Implementation of the exception utilized by the framework in order to
 * convert checked exceptions to non-checked ones. It admits two types of
 * constructor: without cause (message only), and with cause (message and Throwable
 * exception). Upon creation it logs the exception message and, if enabled,
 * the stack trace.
 */
public class In2testException extends RuntimeException {

	/**
	 * These flags are static, so they apply to every instance and every thread at once.
	 */
	private static boolean printException=true; // By default In2testException generates logging output when is raised
	private static boolean printStackTrace=false; // When In2testException throws or logs, it prints (or not) the stack trace depending on this flag
	
	/**
	 * @param location: indicates the name of the method from which the exception is thrown, to be included in the message
	 * @param message: descriptive message
	 */
	public In2testException(String location, String message) {
		// The message is "location: message", e.g. ("Fil.read","Error") becomes "Fil.read: Error".
		super(location+": "+message);
		// Logging the exception
	  if (printException)
	    Log.write("In2testException: message: "+getMessage());
	  if (printStackTrace) {
	    // stackToString clears printStackTrace while it prints, which keeps toString from
	    // recursing.
	    Log.write(ExceptionWrapper.stackToString(this));
	  }
	}

	/**
	 * @param location: indicates the name of the method from which the exception is thrown, to be included in the message
	 * @param message: descriptive message
	 * @param cause original exception
	 */
	public In2testException(String location, String message, Throwable cause) {
		super(location+": "+message, cause);
		// Logging the exception
		if (printException)
	    Log.write("In2testException: message: "+getMessage());
		if (printStackTrace) {
      Log.write(ExceptionWrapper.stackToString(this));
    }
	}
	
	/**
	 * @param location: indicates the name of the method from which the exception is thrown, to be included in the message
	 * @param message: descriptive message
	 * @param cause original exception
	 */
	public In2testException(String location, String message, ExceptionWrapper cause) {
		// cause must be non-null, since unwrap is called on it.
		this(location, message, cause.unwrap());
	}
	
	/**
	 * @param location: indicates the name of the method from which the exception is thrown, to be included in the message
	 * @param cause original exception
	 */
	public In2testException(String location, Throwable cause) {
		// The message is copied from the cause; a cause without a message yields "location: null".
		this(location,cause.getMessage(),cause);
	}
	
  public static void setPrintStackTrace(boolean print) {
    printStackTrace = print;
  }

  public static boolean getPrintStackTrace() {
    return printStackTrace;
  }

  public static void setPrintException(boolean print) {
    printException = print;
  }

  public static boolean getPrintException() {
    return printException;
  }
	
  @Override
  public String toString(){
    String str = super.toString();
    if (super.getCause()!= null)
      str += "\ncause: " + super.getCause().toString(); //Muestra el mensaje de In2testException:actual con el mensaje de la excepc original
    // Appends the stack only while the flag is set; stackToString turns it off meanwhile,
    // otherwise printStackTrace, toString and stackToString would call each other endlessly.
    if (printStackTrace) {
      str += ExceptionWrapper.stackToString(this);
    }
    return str;
  }
	
}
