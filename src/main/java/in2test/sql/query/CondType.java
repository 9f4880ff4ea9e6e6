/*
 * Maps condition type names to short codes, display messages, join keywords, type groups and
 * negations. Each mapping calls SQLKeyword.mapValuesToValues with a flat array of alternating
 * key/value pairs plus a fallback value.
 */
package in2test.sql.query;

import in2test.sql.query.io.SQLKeyword;

/**
 * Condition types manage
 */
public class CondType {
    // condition returns
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String UPPERBOUND = "upperbound";
    public static final String LOWERBOUND = "lowerbound";
    public static final String EQUALBOUND = "equalbound";
    public static final String NULL = "null";
    public static final String NOTNULL = "notnull";
    public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String INNER = "inner";
    public static final String UNKNOWN = "unknown";

    /**
     * Any language other than "es", including null, yields the English text.
     */
    private static String message(String lang, String en, String es) {
        return "es".equals(lang) ? es : en;
    }

    /**
     * The input itself is passed as the fallback; for example, upperbound maps to B+.
     */
    public static String toChar(String ct) {
        return SQLKeyword.mapValuesToValues(ct, new String[]{
                TRUE, "T",
                FALSE, "F",
                UPPERBOUND, "B+",
                LOWERBOUND, "B-",
                EQUALBOUND, "B=",
                NULL, "N",
                NOTNULL, "M",
                LEFT, "L",
                RIGHT, "R",
                INNER, "I",
        }, ct);
    }

    /**
     * The bound types and inner are not listed, so they get the unknown message, and left and
     * right stay untranslated.
     */
    public static String toMessage(String lang, String ct) {
        return SQLKeyword.mapValuesToValues(ct, new String[]{
                TRUE, message(lang, "TRUE", "CIERTO"),
                FALSE, message(lang, "FALSE", "FALSO"),
                NULL, message(lang, "NULL", "NULO"),
                NOTNULL, message(lang, "NOT NULL", "NONULO"),
                LEFT, "LEFT",
                RIGHT, "RIGHT",
        }, message(lang, "UNKNOWN", "DESCONOCIDO"));
    }

    /**
     * The literal keys equal LEFT, RIGHT and INNER; any other type gives the unknown message.
     */
    public static String toKeyword(String lang, String ct) {
        return SQLKeyword.mapValuesToValues(ct, new String[]{
                "left", "leftjoin",
                "right", "rightjoin",
                "inner", "innerjoin",
        }, message(lang, "UNKNOWN", "DESCONOCIDO"));
    }

    /**
     * Groups types by kind: true and false both give T, the three bounds give B, and null and
     * notnull give N.
     */
    public static String toType(String ct) {
        return SQLKeyword.mapValuesToValues(ct, new String[]{
                TRUE, "T",
                FALSE, "T",
                UPPERBOUND, "B",
                LOWERBOUND, "B",
                EQUALBOUND, "B",
                NULL, "N",
                NOTNULL, "N",
                LEFT, "L",
                RIGHT, "R",
                INNER, "I",
        }, ct);
    }

    /**
     * Bounds and inner have no opposite here and yield UNKNOWN.
     */
    public static String negate(String ct) {
        return SQLKeyword.mapValuesToValues(ct, new String[]{
                TRUE, FALSE,
                FALSE, TRUE,
                NULL, NOTNULL,
                NOTNULL, NULL,
                LEFT, RIGHT,
                RIGHT, LEFT,
        }, UNKNOWN);
    }
}
