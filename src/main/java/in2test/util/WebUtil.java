package in2test.util;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host and path of the running program.
 */
public class WebUtil {

	/**
	 * Name of the local host, "localhost" if it can not be found.
	 */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	/**
	 * Absolute path of the working directory, with / separators and ending in /.
	 */
	public static String getPath() {
		return new File("").getAbsolutePath().replace('\\', '/') + "/";
	}
}
