package in2test.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Utility class which wraps java specific uses (that can change or vary between runtime versions, etc.)
 */
public class Wrap
{
  /**
   * Returns the language code of the default locale.
   *
   * @return the language of the default locale
   */
  public static String getDefaultLanguage()
  {
    Locale loc = Locale.getDefault();

    return(loc.getLanguage());
  }

  /**
   * Use this method for setting the initial language to other than the user defined when doing runs
   * programmatically (in Junit, for instance) and not from the command line. Log messages written,
   * especially exceptions, depend on the locale to set a language.
   *
   * @param language the language to set as default
   * @param country in two letter format: for instance: CO
   */
  public static void setDefaultLanguage(String language, String country)
  {
    // This changes the default locale for the whole JVM, not only for the calling thread.
    Locale.setDefault(new Locale(language, country));
  }

  /**
   * Name of current platform
   *
   * @return the implementation title of the package holding the runtime collection classes
   */
  public static String getPlatformName()
  {
      List<String> al = new ArrayList<String>();

      // ArrayList is loaded from the runtime, so its package manifest names the platform. The
      // value may be null when the manifest lacks it.
      return(al.getClass().getPackage().getImplementationTitle());
  }

  /**
   * Version of current platform
   *
   * @return the implementation version of the package holding the runtime collection classes
   */
  public static String getPlatformVersion()
  {
      List<String> al = new ArrayList<String>();

      return(al.getClass().getPackage().getImplementationVersion());
  }

  public static String[] split(String toSplit, String separator)
    {
    if (toSplit == null)
    {
        // Null input gives one empty element, the same shape that "".split returns.
        String[] ret = new String[1];
        ret[0] = "";

        return(ret);
    }
   // The backslash makes the separator's first character literal in the regex, so "|" or "." split
   // as written. String.split also drops trailing empty fields: "a,b,," gives {"a", "b"}.
   return toSplit.split("\\" + separator);
    }
}
