package in2test.portable;

/**
 * String functions that behave the same in Java and C#.
 */
public class JavaCs {

    /**
     * Splits at every occurrence of the character, keeping empty parts.
     */
    public static String[] splitByChar(String s, char c) {
        return s.split(java.util.regex.Pattern.quote(String.valueOf(c)), -1);
    }

    public static String[] splitByDot(String s) {
        return splitByChar(s, '.');
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        if (s1 == null || s2 == null)
            return s1 == s2;
        return s1.equalsIgnoreCase(s2);
    }
}
