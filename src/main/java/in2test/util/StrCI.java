package in2test.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Case insensitive implementation of methods on strings
 */
public class StrCI
{
  public static boolean equals(String s, String t)
  {
    // s must not be null. A null t gives false.
    return s.equalsIgnoreCase(t);
  }

  /**
   * Case-insensitive search for a string in a string list,
   *
   * @param target the list where to search
   * @param s the string to search in target
   * @return true if s is into target
   */
  public static boolean isIn(String s, List<String> target)
  {
    for (int i=0;i<target.size();i++)
    {
      if (s.equalsIgnoreCase(target.get(i)))
      {
	return true;
      }
    }

    return false;
  }

  public static boolean isInUntyped(String s, List target)
  {
    for (int i=0;i<target.size();i++)
    {
      // Every element must be a String or null. A null element never matches.
      if (s.equalsIgnoreCase((String)target.get(i)))
      {
	return true;
      }
    }

    return false;
  }

  /**
   * Case insensitive search for a string in a string collection
   *
   * @param s the string to search for
   * @param target collection of string
   * @return true if s is into the target
   */
  public static boolean isIn(String s, String[] target)
  {
    for (int i=0;i<target.length;i++)
    {
      if (s.equalsIgnoreCase(target[i]))
      {
        return true;
      }

    }

    return false;
  }

  /**
   * Returns an array which includes all the elements
   * of the string array target except one.
   *
   * @param s the string to remove from target
   * @param target the array where to search for s
   * @return an array composed of the strings in target, except s
   */
  public static String[] remove(String s, String[] target)
  {
    ArrayList<String> ns = new ArrayList<String>();

    for (int i=0;i<target.length;i++)
    {
      // Every case-insensitive match is dropped, not just the first. The rest keep their order.
      if (!s.equalsIgnoreCase(target[i]))
      {
        ns.add(target[i]);
      }

    }

    return ns.toArray(new String[0]);
  }

  /**
   * Returns an array which includes all the elements
   * of the string array target except one, list of strings
   *
   * @param s list of strings to remove from target
   * @param target the array where to search for s
   * @return an array composed of the strings in target, except s
   */
  public static String[] remove(String[] s, String[] target)
  {
    // Each pass builds a new array, so target itself is never modified.
    String[] ret = target;

    for (int i=0;i<s.length;i++)
    {
      ret = remove(s[i], ret);
    }

    return ret;
  }

  /**
   * Returns an array which includes only different
   * elements of the string array target
   *
   * @param target the array where to search for identical elements
   * @return an array without duplicate elements
   */
  public static String[] removeDuplicates(String[] target)
  {
    ArrayList<String> ns = new ArrayList<String>();

    for (int i=0;i<target.length;i++)
    {
      boolean found = false;
      // Search if it is already in ns
      for (int j=0;j<ns.size();j++)
      {
        // The first spelling seen is kept and later case variants are dropped: {"A", "a", "b"}
        // gives {"A", "b"}.
        if (ns.get(j).equalsIgnoreCase(target[i]))
        {
          found=true;
        }
      }

      if (!found)
      {
        ns.add(target[i]);
      }
    }

    return ns.toArray(new String[0]);
  }

    public static int indexOf(String s0, String s1)
    {
        // The returned index refers to the lower-cased copy of s0.
        return s0.toLowerCase().indexOf(s1.toLowerCase());
    }

    /**
    * Case-insensitive search for sFrom within s, putting sTo in its place
    *
    * @param s The first string
    * @param sFrom The string to find
    * @param sTo The string to put in place of sFrom
    */
    public static String replace(String s, String sFrom, String sTo)
    {
            int       fromPosition;
            int       toPosition;
            StringBuilder sb;
            String sLC;
            String sFromLC;

            // An empty sFrom is returned as is. indexOf of "" always matches at fromPosition, so
            // the loop would never end.
            if (s.equals("") || sFrom.equals(""))
            {
                    return(s);
            }
            sLC = s.toLowerCase();
            sFromLC = sFrom.toLowerCase();
            fromPosition = 0;
            toPosition = sLC.indexOf(sFromLC);

            if (toPosition < 0 )
            {
                    return(s);
            }
            sb = new StringBuilder();

            for (;
                 (toPosition >= 0);
                 toPosition = sLC.indexOf(sFromLC, fromPosition))
            {

                    // Positions found in the lower-cased copy are used to cut the original, so the
                    // untouched parts keep their case.
                    sb.append(s.substring(fromPosition, toPosition));
                    sb.append(sTo);
                    // Searching resumes after each match, so replacements never overlap and sTo is
                    // never searched again: replace("aaa", "AA", "x") gives "xa".
                    fromPosition = toPosition + sFrom.length();
            }

            sb.append(s.substring(fromPosition, s.length()));

            return(sb.toString());
    }

} // end of StrCI
