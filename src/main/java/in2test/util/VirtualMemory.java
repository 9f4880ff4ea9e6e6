package in2test.util;

/**
 * Memory use of this virtual machine.
 */
public class VirtualMemory {

	/**
	 * Percent of the maximum heap in use.
	 */
	public long getMemoryUsed() {
		Runtime rt = Runtime.getRuntime();
		return (rt.totalMemory() - rt.freeMemory()) * 100 / rt.maxMemory();
	}
}
