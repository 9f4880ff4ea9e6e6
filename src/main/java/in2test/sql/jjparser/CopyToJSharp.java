/*
 * Reads seven parser sources from one directory, rewrites their text with plain string
 * replacements, and writes each under the same name to another directory. Along the way it prints
 * progress to standard output. The replacements strip annotations and generics, swap StringBuilder
 * for StringBuffer, and route image regex matching through a helper added to Token.
 */
package in2test.sql.jjparser;

import in2test.util.Fil;

public class CopyToJSharp {

    public static void main(String[] args) throws Throwable {
        CopyToJSharp cp = new CopyToJSharp();
        cp.copy(
                "C:\\TUYA\\IN2TEST\\CORE\\SRC\\IN2TEST\\SQL\\JJPARSER\\",
                "C:\\TUYA\\IN2TEST\\CORE\\NET\\COMMONJ\\SQL.JJPARSER\\"
        );
    }

    public void copy(String from, String to) {
        // copy all parser files, adapting their source text

        String[] files = new String[]{"JJSql.java", "JJSqlConstants.java", "JJSqlTokenManager.java",
                "ParseException.java", "SimpleCharStream.java", "Token.java", "TokenMgrError.java"};
        for (int i = 0; i < files.length; i++) {
            System.out.println("Processing " + files[i]);
            // from and to are joined directly to the file names, so both need a trailing
            // separator.
            String dest = Fil.read(from + files[i]);

            dest = dest.replace("@SuppressWarnings(\"all\")", "");

            dest = dest.replace("throw new RuntimeException(e);", "throw new RuntimeException(e.getMessage());");
            // The replace is purely textual, so any identifier containing StringBuilder is
            // rewritten too.
            dest = dest.replace("StringBuilder", "StringBuffer");

            // calls to image.matches are redirected to a helper method added to Token
            dest = dest.replace(".image.matches(", ".imageMatches(");
            if (files[i].equals("Token.java")) {
                dest = dest.replace("public String image;",
                        "public String image;\n  /*Sustituto de string.matches*/\n  public boolean imageMatches(String regex) { return java.util.regex.Pattern.matches(regex,this.image); }");
            }

            if (files[i].equals("SimpleCharStream.java")) {
                dest = dest.replace("  @Deprecated", "");
            }
            if (files[i].equals("JJSql.java")) {
                dest = dest.replace("<int[]>", "");
                // Once the generic argument is removed, get returns Object, so a cast to int[] is
                // inserted.
                dest = dest.replace("jj_expentries.get(", "(int[])jj_expentries.get(");
                dest = dest.replace("<?>", "");
            }
            //write to output directory
            Fil.write(to + files[i], dest);
        }
        System.out.println("End");
    }
}
