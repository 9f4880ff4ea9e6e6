package in2test.util;

import in2test.portable.Parameters;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wrapper que permite usar excepciones de forma homogénea.
 *
 */

public class ExceptionWrapper {

	Throwable ex;
	
	/**
	 * Constructor for java version.
	 * @param ex
	 */
	public ExceptionWrapper(Throwable ex) {
		// Logging on construction follows the same static flags as In2testException.
		this.ex = ex;
		if (In2testException.getPrintException())
		  Log.write("ExceptionWrapper.new: message: "+getMessage());
		if (In2testException.getPrintStackTrace())
		  Log.write(stackToString(this.ex));
	}
	
	public static ExceptionWrapper wrap(Throwable ex) {
		// Null in, null out. The In2testException constructor that takes a wrapper calls unwrap,
		// so it needs a non-null wrapper.
		if (ex==null) return null;
		return new ExceptionWrapper(ex);
	}
	public Throwable unwrap() {
		return this.ex;
	}
	
	public String getMessage() {
		return ex.getMessage();
	}
	
	@Override
	public String toString() {
	  String msg = toJavaString();
    // Si se permite la traza del stack, se añade el stack al mensaje
    if (In2testException.getPrintStackTrace())
      msg += "\n"+stackToString(ex);
	  return msg;	  
	}
	
	public String toJavaString() {
    // Outside Java, only the class and message of the exception and of its direct cause are
    // reported, with no deeper causes.
    if (!Parameters.isJava()) { // si no es java se compone el mensaje con la clase y el mensaje de la excepción y de su causa
      String msg = ex.getClass().getName() + ": " + ex.getMessage();
      if (ex.getCause() != null) {
        msg += "\ncause: " + ex.getCause().getClass().getName() + ": " + ex.getCause().getMessage();
      }
      return msg;
    } else
      return ex.toString();
	}	
	
  /**
   * @param t
   * @return String with the exception stacktrace
   */
	public static String stackToString(Throwable t) {
    boolean savPrintStackTrace = In2testException.getPrintStackTrace();
    // In2testException.toString appends stackToString(this) while this flag is set, and
    // printStackTrace calls toString, so leaving it on would recurse.
    In2testException.setPrintStackTrace(false); //Desactiva temporalmente la traza mientras se obtiene el stack
	  StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    In2testException.setPrintStackTrace(savPrintStackTrace);
	  return sw.toString();
	}

}
