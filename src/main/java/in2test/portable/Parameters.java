package in2test.portable;

/**
 * Platform parameters of the code kept portable to .NET; this is the Java version.
 */
public class Parameters {

    public static boolean isJava() {
        return true;
    }
}
