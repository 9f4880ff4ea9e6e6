package in2test.application.common;

/**
 * Platform constants of the configuration: this is the Java (J2SE) build, neither run on .NET
 * through IKVM nor a native .NET port.
 */
public class In2testConfigBasePlatform {

    protected static final boolean PLATFORM_J2SE = true;
    protected static final boolean PLATFORM_IKVM = false;
    protected static final boolean PLATFORM_NET = false;

    /**
     * Root of the test data, relative to the working directory.
     */
    public static final String IN2TEST_PROJECT_ROOT = "";

    protected static String getImplementationTitle() {
        return System.getProperty("java.runtime.name");
    }

    protected static String getImplementationVersion() {
        return System.getProperty("java.runtime.version");
    }
}
