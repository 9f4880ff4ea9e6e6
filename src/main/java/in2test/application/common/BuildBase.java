package in2test.application.common;

public class BuildBase {


    /**
     * Class names differ by platform: the Java package is lowercase, while the other platform uses
     * a capitalized namespace.
     */
    private static String in2testPackage = In2testConfigBase.isJava()?"in2test.application.common":"In2test.Application.Common";

    public static String getApplicationBuild() {
        return getBuildNumber(in2testPackage + ".BuildThisApplication", "0");
    }

    public static String getCoreBuild() {
        return getBuildNumber(in2testPackage + ".BuildThisCore", "0");
    }

    public static void setBuildInterface(BuildInterface build) {
    }

    // Loads the build class by name; falls back to the default version if it is not available
    private static String getBuildNumber(String className, String defaultVersion) {
        try {
            Class cls = Class.forName(className);
            // Any failure, including a class that does not implement BuildInterface, returns the
            // default.
            return ((BuildInterface)cls.newInstance()).getVersion();
        } catch (Exception ex) {
            return defaultVersion;
        }
    }
}
