package in2test.sql.jjparser;

/**
 * Token literal values and constants.
 */
@SuppressWarnings("all")
public interface JJSqlConstants {

    /** End of File. */
    int EOF = 0;
    /** RegularExpression Id. */
    int K_ALL = 5;
    /** RegularExpression Id. */
    int K_AND = 6;
    /** RegularExpression Id. */
    int K_ANY = 7;
    /** RegularExpression Id. */
    int K_AS = 8;
    /** RegularExpression Id. */
    int K_ASC = 9;
    /** RegularExpression Id. */
    int K_BETWEEN = 10;
    /** RegularExpression Id. */
    int K_BY = 11;
    /** RegularExpression Id. */
    int K_CASE = 12;
    /** RegularExpression Id. */
    int K_CAST = 13;
    /** RegularExpression Id. */
    int K_DESC = 14;
    /** RegularExpression Id. */
    int K_DISTINCT = 15;
    /** RegularExpression Id. */
    int K_ELSE = 16;
    /** RegularExpression Id. */
    int K_ELSIF = 17;
    /** RegularExpression Id. */
    int K_END = 18;
    /** RegularExpression Id. */
    int K_ESCAPE = 19;
    /** RegularExpression Id. */
    int K_EXISTS = 20;
    /** RegularExpression Id. */
    int K_FIRST = 21;
    /** RegularExpression Id. */
    int K_FOR = 22;
    /** RegularExpression Id. */
    int K_FROM = 23;
    /** RegularExpression Id. */
    int K_FULL = 24;
    /** RegularExpression Id. */
    int K_GROUP = 25;
    /** RegularExpression Id. */
    int K_HAVING = 26;
    /** RegularExpression Id. */
    int K_IN = 27;
    /** RegularExpression Id. */
    int K_INNER = 28;
    /** RegularExpression Id. */
    int K_IS = 29;
    /** RegularExpression Id. */
    int K_LAST = 30;
    /** RegularExpression Id. */
    int K_LEFT = 31;
    /** RegularExpression Id. */
    int K_LIKE = 32;
    /** RegularExpression Id. */
    int K_NATURAL = 33;
    /** RegularExpression Id. */
    int K_NOT = 34;
    /** RegularExpression Id. */
    int K_NULL = 35;
    /** RegularExpression Id. */
    int K_NULLS = 36;
    /** RegularExpression Id. */
    int K_OF = 37;
    /** RegularExpression Id. */
    int K_ON = 38;
    /** RegularExpression Id. */
    int K_OR = 39;
    /** RegularExpression Id. */
    int K_ORDER = 40;
    /** RegularExpression Id. */
    int K_OVER = 41;
    /** RegularExpression Id. */
    int K_PARTITION = 42;
    /** RegularExpression Id. */
    int K_RIGHT = 43;
    /** RegularExpression Id. */
    int K_SELECT = 44;
    /** RegularExpression Id. */
    int K_SET = 45;
    /** RegularExpression Id. */
    int K_SIBLINGS = 46;
    /** RegularExpression Id. */
    int K_THEN = 47;
    /** RegularExpression Id. */
    int K_TO = 48;
    /** RegularExpression Id. */
    int K_UNION = 49;
    /** RegularExpression Id. */
    int K_INTERSECT = 50;
    /** RegularExpression Id. */
    int K_EXCEPT = 51;
    /** RegularExpression Id. */
    int K_USING = 52;
    /** RegularExpression Id. */
    int K_VALUES = 53;
    /** RegularExpression Id. */
    int K_WHEN = 54;
    /** RegularExpression Id. */
    int K_WHERE = 55;
    /** RegularExpression Id. */
    int K_CREATE = 56;
    /** RegularExpression Id. */
    int K_VIEW = 57;
    /** RegularExpression Id. */
    int K_CROSS = 58;
    /** RegularExpression Id. */
    int K_OUTER = 59;
    /** RegularExpression Id. */
    int K_JOIN = 60;
    /** RegularExpression Id. */
    int K_SOME = 61;
    /** RegularExpression Id. */
    int K_MUTACROSS = 62;
    /** RegularExpression Id. */
    int K_MUTAON = 63;
    /** RegularExpression Id. */
    int K_COUNT = 64;
    /** RegularExpression Id. */
    int K_SUM = 65;
    /** RegularExpression Id. */
    int K_AVG = 66;
    /** RegularExpression Id. */
    int K_MIN = 67;
    /** RegularExpression Id. */
    int K_MAX = 68;
    /** RegularExpression Id. */
    int K_COALESCE = 69;
    /** RegularExpression Id. */
    int K_NULLIF = 70;
    /** RegularExpression Id. */
    int K_IFNULL = 71;
    /** RegularExpression Id. */
    int K_NVL = 72;
    /** RegularExpression Id. */
    int K_ABS = 73;
    /** RegularExpression Id. */
    int K_ROUND = 74;
    /** RegularExpression Id. */
    int K_CONVERT = 75;
    /** RegularExpression Id. */
    int K_SUBSTRING = 76;
    /** RegularExpression Id. */
    int K_SUBSTR = 77;
    /** RegularExpression Id. */
    int K_DATE = 78;
    /** RegularExpression Id. */
    int K_TIME = 79;
    /** RegularExpression Id. */
    int K_TIMESTAMP = 80;
    /** RegularExpression Id. */
    int K_DATETIME = 81;
    /** RegularExpression Id. */
    int K_INTERVAL = 82;
    /** RegularExpression Id. */
    int K_YEAR = 83;
    /** RegularExpression Id. */
    int K_MONTH = 84;
    /** RegularExpression Id. */
    int K_DAY = 85;
    /** RegularExpression Id. */
    int K_HOUR = 86;
    /** RegularExpression Id. */
    int K_MINUTE = 87;
    /** RegularExpression Id. */
    int K_SECOND = 88;
    /** RegularExpression Id. */
    int K_EXTRACT = 89;
    /** RegularExpression Id. */
    int K_TRUE = 90;
    /** RegularExpression Id. */
    int K_TOP = 91;
    /** RegularExpression Id. */
    int K_LIMIT = 92;
    /** RegularExpression Id. */
    int K_COLLATE = 93;
    /** RegularExpression Id. */
    int S_NUMBER = 94;
    /** RegularExpression Id. */
    int FLOAT = 95;
    /** RegularExpression Id. */
    int INTEGER = 96;
    /** RegularExpression Id. */
    int DIGIT = 97;
    /** RegularExpression Id. */
    int LINE_COMMENT = 98;
    /** RegularExpression Id. */
    int MULTI_LINE_COMMENT = 99;
    /** RegularExpression Id. */
    int S_IDENTIFIER = 100;
    /** RegularExpression Id. */
    int LETTER = 101;
    /** RegularExpression Id. */
    int SPECIAL_CHARS = 102;
    /** RegularExpression Id. */
    int S_BIND = 103;
    /** RegularExpression Id. */
    int S_CHAR_LITERAL = 104;
    /** RegularExpression Id. */
    int S_QUOTED_IDENTIFIER = 105;

    /** Lexical state. */
    int DEFAULT = 0;

    /** Literal token values. */
    String[] tokenImage = {
            "<EOF>",
            "\" \"",
            "\"\\t\"",
            "\"\\r\"",
            "\"\\n\"",
            "\"ALL\"",
            "\"AND\"",
            "\"ANY\"",
            "\"AS\"",
            "\"ASC\"",
            "\"BETWEEN\"",
            "\"BY\"",
            "\"CASE\"",
            "\"CAST\"",
            "\"DESC\"",
            "\"DISTINCT\"",
            "\"ELSE\"",
            "\"ELSIF\"",
            "\"END\"",
            "\"ESCAPE\"",
            "\"EXISTS\"",
            "\"FIRST\"",
            "\"FOR\"",
            "\"FROM\"",
            "\"FULL\"",
            "\"GROUP\"",
            "\"HAVING\"",
            "\"IN\"",
            "\"INNER\"",
            "\"IS\"",
            "\"LAST\"",
            "\"LEFT\"",
            "\"LIKE\"",
            "\"NATURAL\"",
            "\"NOT\"",
            "\"NULL\"",
            "\"NULLS\"",
            "\"OF\"",
            "\"ON\"",
            "\"OR\"",
            "\"ORDER\"",
            "\"OVER\"",
            "\"PARTITION\"",
            "\"RIGHT\"",
            "\"SELECT\"",
            "\"SET\"",
            "\"SIBLINGS\"",
            "\"THEN\"",
            "\"TO\"",
            "\"UNION\"",
            "\"INTERSECT\"",
            "\"EXCEPT\"",
            "\"USING\"",
            "\"VALUES\"",
            "\"WHEN\"",
            "\"WHERE\"",
            "\"CREATE\"",
            "\"VIEW\"",
            "\"CROSS\"",
            "\"OUTER\"",
            "\"JOIN\"",
            "\"SOME\"",
            "\"MUTACROSS\"",
            "\"MUTAON\"",
            "\"COUNT\"",
            "\"SUM\"",
            "\"AVG\"",
            "\"MIN\"",
            "\"MAX\"",
            "\"COALESCE\"",
            "\"NULLIF\"",
            "\"IFNULL\"",
            "\"NVL\"",
            "\"ABS\"",
            "\"ROUND\"",
            "\"CONVERT\"",
            "\"SUBSTRING\"",
            "\"SUBSTR\"",
            "\"DATE\"",
            "\"TIME\"",
            "\"TIMESTAMP\"",
            "\"DATETIME\"",
            "\"INTERVAL\"",
            "\"YEAR\"",
            "\"MONTH\"",
            "\"DAY\"",
            "\"HOUR\"",
            "\"MINUTE\"",
            "\"SECOND\"",
            "\"EXTRACT\"",
            "\"TRUE\"",
            "\"TOP\"",
            "\"LIMIT\"",
            "\"COLLATE\"",
            "<S_NUMBER>",
            "<FLOAT>",
            "<INTEGER>",
            "<DIGIT>",
            "<LINE_COMMENT>",
            "<MULTI_LINE_COMMENT>",
            "<S_IDENTIFIER>",
            "<LETTER>",
            "<SPECIAL_CHARS>",
            "<S_BIND>",
            "<S_CHAR_LITERAL>",
            "<S_QUOTED_IDENTIFIER>",
            "\"(\"",
            "\",\"",
            "\")\"",
            "\";\"",
            "\".\"",
            "\"=\"",
            "\"!\"",
            "\">\"",
            "\"<\"",
            "\".eq.\"",
            "\".ne.\"",
            "\".ge.\"",
            "\".gt.\"",
            "\".le.\"",
            "\".lt.\"",
            "\"*\"",
            "\".*\"",
            "\". *\"",
            "\"*=\"",
            "\"=*\"",
            "\"+\"",
            "\"-\"",
            "\"||\"",
            "\"/\"",
            "\"%\"",
            "\"=>\"",
    };
}
