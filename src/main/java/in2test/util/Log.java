package in2test.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger
 * Esta clase envía los mensajes al logger slf4j
 */
public class Log {
	
	/**
	 * One logger named after Log carries every message, so its level configuration controls all
	 * output of this class.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Log.class);

	public static Logger getLogger(){
		return logger;
	}

	public static void trace(String s) {
		logger.trace(s);
	}
	
	public static void debug(String s) {
		logger.debug(s);
	}
	public static void info(String s) {
		logger.info(s);
	}
	public static void warn(String message) {
		logger.warn(message);
	}
	
	public static void error(String message) {
		logger.error(message);
	}
	public static void error(String message, Throwable t) {
		logger.error(message, t);
	}
	
	
	/**
	 * Mensaje controlado por logger en modo trace
	 * @param s message to be logged
	 */
	public static void write(String s) {
		// Logged at trace level, so it is invisible unless trace is enabled; the prefix names the
		// calling thread.
		logger.trace("["+Thread.currentThread().getName()+"] "+s);
	}
	
	/**
	 * Message controlled by logger in warn mode at the end it prints the cause message
	 * @param s message to be logged
	 * @param e the original exception
	 */
	public static void warn(String s, Throwable e) {
		// Logs only the cause message, not its stack; a null cause is allowed.
		logger.warn("["+Thread.currentThread().getName()+"] "+s+(e==null ? "" : ". Cause: "+e.getMessage()));
	}

	
	/**
	 * Mensaje controlado por logger en modo debug
	 * @param s
	 */
	public static void writeAlways(String s) {
		// Despite the name, this logs at debug level and is hidden when the level is info or
		// above.
		logger.debug("["+Thread.currentThread().getName()+"] "+s);
	}
	
	/**
	 * Message controlled by logger in error mode at the end it prints the cause message
	 * @param s message to be logged
	 * @param e the original exception
	 */
	public static void writeAlways(String s,Throwable e) {
		// e must be non-null; its toString adds the exception class name before the message.
		logger.error(s + ": "+e.toString());
	}

	/**
	 * Mensaje controlado por logger en modo error
	 * @param context where the exception is generated (added to the printout)
	 * @param e the original exception
	 */
	public static void write(String context,Throwable e) {
		logger.error(context+": "+e.toString());
	}
	
	/**
	 * Message controlled by logger in trace mode
	 * @param s message to be showed or logged
	 */
	public static void writeForTest(String s) {
		logger.trace(s); //so log output can be uncommented for debbuging tests
	}

	/**
	 * Write exception message tagged with a context. Control
	 * over the printing of the stack trace is added.
	 * @param context where the exception is generated (added to the printout)
	 * @param e the original exception
	 * @param printStackTrace true to print stack in File
	 */
	public static void exceptionAlways(String context, Throwable e, boolean printStackTrace) {
		if (printStackTrace) {
			// Passing the Throwable as a separate argument makes slf4j print its stack trace.
			logger.error(context, e);
		}
		else {
			logger.error(context + ": " + e.getMessage());
		}
	}
	/**
	 * Write exception message tagged with a context. By default
	 * the stack trace is printed (logging must be enabled).
	 * @param context where the exception is generated (added to the printout)
	 * @param e the original exception
	 */
	public static void exceptionAlways(String context, Throwable e) {
		exceptionAlways(context, e, true);
	}
	
	//********************************	DEFERRED LOGGER *****************************************************

	private static StringBuilder deferredLog = new StringBuilder();
	/**
	 * Guarda en un acomulador el texto, además de escribirlo en el log.
	 * Usar cuando se quiere restringir la escritura a un unico hilo
	 * @param s
	 */
	public static synchronized void deferredWrite(String s) {
		// No separator is added; callers must include any newlines. The shared buffer is guarded
		// by the synchronized methods.
		deferredLog.append(s);
		write(s); //Salida por log
	}
	/**
	 * Resetea el acomulador
	 */
	public static synchronized void deferredReset() {
		// Replaces the buffer rather than clearing it.
		deferredLog = new StringBuilder();
	}
	
	/**
	 * Escribe el acomulador de log en el fichero especificado.
	 * @param fileName
	 */
	public static synchronized void deferredFlush(String fileName) {
		// Does not clear the buffer and overwrites the file, so repeated flushes rewrite all text
		// accumulated so far.
		Fil.write(fileName, deferredLog.toString());
	}


}
