package in2test.util;

import java.io.StringWriter;
import java.util.List;

/**
 * Static helpers. Positions taken by mid and inStr are 1-based, while those taken by substring are
 * 0-based.
 */
public class Str
{
   public static String substring(String s, int beginIndex, int endIndex)
   {
      // Only the end is clamped. A beginIndex past the length, or above endIndex, still throws.
      if (endIndex > s.length())
      {
         endIndex = s.length();
      }

      return(s.substring(beginIndex,endIndex));
   }

   public static String mid(String str, int start, int length)
   {
      // start is 1-based: mid("abcdef", 2, 3) gives begin 1 and end 4, so "bcd". A length running
      // past the end is cut at the string's end.
      int beginIndex=start-1;
      int endIndex=length+start-1;
      
      if (endIndex > str.length())
      {
         endIndex = str.length();
      }

      return(str.substring(beginIndex,endIndex));
   }


   /**
    * Searches for a substring within another string.
    *
    * @param start Starting position (1-based).
    * @param string1 String to search for substring.
    * @param string2 Substring to search for.
    *
    * @return The starting position of string 2 if found within string 1, or 0 if not found.
    */
   public static int inStr(int start,String string1,String string2)
   {
      // start is 1-based, so 0 or less is refused.
      if (start <= 0)
      {
         throw new In2testException("Str.inStr","start must greater than zero");
      } // end of if (start <= 0)

      if ((string1 == null) || ("".equals(string1)))
      {
         return(0);
      } // end of if (string1)

      // An empty substring is found at the starting position itself.
      if ((string2 == null) || ("".equals(string2)))
      {
         return(start);
      } // end of if (string2)

      if (start > string1.length())
      {
         return(0);
      } // end of if (start > string1.length())

      // indexOf gives -1 when nothing is found, so adding 1 turns that into 0. A hit comes back
      // 1-based: inStr(1, "abc", "c") is 1 + 2 = 3.
      return 1+string1.indexOf(string2,start-1);
   } // end of inStr

   /**
    * Replaces every occurrence of strFrom within str by strTo.
    *
    * @param str the string to search in
    * @param strFrom the string to find
    * @param strTo the string to put in place of strFrom
    */
   public static String replace(String str, String strFrom, String strTo)
   {
      if ("".equals(str))
      {
         return("");
      }

      // An empty strFrom returns str unchanged, because String.replace with an empty target would
      // insert strTo between every character.
      if ("".equals(strFrom))
      {
         return(str);
      }

      return(str.replace(strFrom,strTo));
   } // end of replace

   public static String compress(String s, boolean replaceCrLf)
   {

      //replace into s Tab and CR LF by single space
      int n; // previous string's length

      // Tabs and line breaks become spaces before collapsing, so "a\t\tb" ends as "a b".
      s=s.trim();
      s=replace(s,"\t"," ");

      if (replaceCrLf)
      {
         s=replace(s,"\n"," ");
         s=replace(s,"\r"," ");
      }

      // One pass only halves a run of spaces, so the loop repeats until the length stops
      // shrinking: four spaces become two, then one.
      do
      {
         n=s.length();
         s=replace(s,"  "," ");
      }while (n!=s.length());
      s=s.trim();

      return (s);
   }

   public static String compress(String s)
   {
      return Str.compress(s,true);
   }

   /**
    * Returns true if s2 is contained into s1
    * @param s1 the string to search in
    * @param s2 the string to search for
    * @return true if s1 contains s2
    */
   public static boolean contains(String s1, String s2)
   {
      boolean ret;

      // The empty string is contained in every string.
      if (s2.equals(""))
      {
         return(true);
      }

      if (s2.length() > s1.length())
      {
         return(false);
      }

      int pos = s1.indexOf(s2);
      ret = ((pos <= s1.length()) &&
             (pos >= 0));

      return(ret);
   }

   /**
    * Substitutes all <Cr><Lf> couples and single <Lf> by <Cr>.
    *
    * @param s the original string
    * @return the string with replaced characters
    */
   public static String replaceNewLinesByCr(String s)
   {
      // The \r\n pairs are replaced first. Otherwise the \n of each pair would add a second \r.
      s = replace(s, "\r\n","\r");
      s = replace(s, "\n","\r");

      return(s);
   } // end of replaceNewLinesByCr

   /**
    * PL/SQL like COALESCE.
    *
    * @param str the value to return when not null
    * @param replacement the value to return when str is null
    * @return str, or replacement if str is null
    */
   public static String coalesce(String str, String replacement)
   {
     if (str == null)
     {
       return(replacement);
     }

     return(str);
   }

   /**
    * Append two arrays
    *
    * @param a the first array
    * @param b the second array
    * @return a new array with the elements of a followed by those of b
    */
    public static String[] concat(String[] a, String[] b)
    {
      // Only element references are copied. Neither input array is changed.
      String[] res = new String[a.length + b.length];

      for (int i=0; i<a.length; i++)
      {
        res[i] = a[i];
      }

      for (int i=0; i<b.length; i++)
      {
        res[i+a.length] = b[i];
      }

      return(res);
    }

    /**
    * Append an array and a string
    *
    * @param a the array
    * @param b the string to append
    * @return a new array with the elements of a followed by b
    */
    public static String[] concat(String[] a, String b)
    {
      String[] res = new String[a.length + 1];

      for (int i=0; i<a.length; i++)
      {
        res[i] = a[i];
      }

      res[a.length] = b;

      return(res);
    }

    /**
    * Joins and returns a string array
    *
    * @param a the first string
    * @param b the second string
    * @return an array holding a and b
    */
    public static String[] concat(String a, String b)
    {
      String[] res = new String[2];

      res[0] = a;
      res[1] = b;

      return(res);
    }

   public static String trimBeginEnd(String fromString, char toRemoveLeft, char toRemoveRight)
   {
      String s = fromString;

      // A string shorter than two can't hold both delimiters. Both ends must match before anything
      // is removed: ("(x)", '(', ')') gives "x", and "()" gives "".
      if (s.length() < 2)
      {
         return(s);
      }

      if (s.charAt(0) != toRemoveLeft)
      {
         return(s);
      }

      if (s.charAt(s.length() - 1) != toRemoveRight)
      {
         return(s);
      }

      return(s.substring(1, s.length() - 1));
   }

  /**
   * Checks whether the given string is into the target string list
   *
   * @param s the string to search in target
   * @param target List of strings
   * @return true if target contains s
   */
  public static boolean isIn(String s, List target)
  {
    for (int i=0;i<target.size();i++)
    {
      // s must not be null. Null entries in target are allowed and never match.
      if (s.equals(target.get(i)))
      {
	return true;
      }
    }

    return false;
  }

  /**
   * Returns true if s is included into target array, case sensitively
   *
   * @param s String to search for match
   * @param target array of strings
   * @return true if s is into target array
   */
  public static boolean isIn(String s, String[] target)
  {
      for (int i=0;i<target.length;i++)
      {
          if (s.equals(target[i]))
          {
              return true;
          }

      }

      return false;
  }

  public static boolean beginsWithChar(String s)
  {
    // An empty string has no first character, so it counts as not starting with a letter.
    if (s.length() < 1)
    {
      return false;
    }

    char firstChar = s.charAt(0);

    // isLetter accepts any Unicode letter, not only a-z.
    return Character.isLetter(firstChar);
  }

    /**
     * Return an array of strings, split by the separator.
     *
     * @param toSplit string to split
     * @param separator separator characters
     * @return the array with splited strings
     */
    public static String[] split(String toSplit, String separator)
    {
        return (Wrap.split(toSplit, separator));
    }

    /**
     * Append all elements from a list, putting a new line between each two
     * lines
     *
     * @param lst the list to format
     * @return a string holding the list elements
     */
    public static String listToLines(List<String> lst)
    {
        return (listToString(lst, "\n"));
    }

    /**
      * Take a String array, and put a separator between each two elements.
      *
      * @param lst array of strings
      * @param separator string to separate two elements from the list
      * @return  a string holding the array elements separated by the separator string
      */
    public static String listToString(String[] lst, String separator)
    {
        StringWriter sw = new StringWriter();

        for (int i = 0; i < lst.length; i++)
        {
            // The separator goes only between elements, so an empty array gives "" and a single
            // element is returned unchanged.
            if (i != 0)
            {
                sw.write(separator);
            } // end of if (i != 0)

            sw.write(lst[i]);
        }

        return (sw.toString());
    }

    /**
     * Take a List of Strings, and put a separator between each two elements.
     *
     * @param lst a list of strings to format
     * @param separator the separator string
     * @return a string composed by all list elements, with due separations
     */
    public static String listToString(List<String> lst, String separator)
    {
        StringWriter sw = new StringWriter();

        for (int i = 0; i < lst.size(); i++)
        {
            if (i != 0)
            {
                sw.write(separator);
            } // end of if (i != 0)

            // Elements must not be null.
            sw.write(lst.get(i).toString());
        }

        return (sw.toString());
    }

    /**
     * Take an untyped List, and put a separator between each two elements.
     *
     * @param lst a list of objects to format
     * @param separator the separator string
     * @return a string composed by all list elements, with due separations
     */
    public static String listToStringUntyped(List lst, String separator)
    {
        StringWriter sw = new StringWriter();

        for (int i = 0; i < lst.size(); i++)
        {
            if (i != 0)
            {
                sw.write(separator);
            } // end of if (i != 0)

            sw.write(lst.get(i).toString());
        }

        return (sw.toString());
    }

    /**
     * Takes a list of Strings and returns an array with the same
     * Strings
     *
     * @param source the list
     * @return an array of strings
     */
    public static String[] listToArray(List source)
    {
        String[] dest = new String[source.size()];

        for (int i = 0; i < source.size(); i++)
        {
            // Every element must be a String, or the cast throws ClassCastException.
            dest[i] = (String) source.get(i);
        }

        return (dest);
    }

    //convert to ascii
    public static String toAscii(String s)
    {
       StringBuilder ascString=new StringBuilder();
       for (int i=0;i<s.length();i++)
       {
          // Each UTF-16 char becomes its decimal code plus a space, including after the last one:
          // "AB" gives "65 66 ".
          ascString.append(((int )s.charAt(i))+" ");
       }

       return (ascString.toString());
    }

    /**
     * Return the string normalized: trimmed, with '.' as decimal separator
     * and checked to hold at most one decimal separator.
     *
     * @param s the string representing a decimal number
     * @return the normalized string
     */
    public static String getNormalizedDecimalString(String s)
    {
        String sn = s;

        // Null input and blank input are both refused with the same message.
        if (s == null)
        {
            throw new In2testException("Str.getNormalizedDecimalString", "String representing a decimal number can't be empty");
        }
        if ("".equals(s.trim()))
        {
            throw new In2testException("Str.getNormalizedDecimalString", "String representing a decimal number can't be empty");
        }

        // 1.- take '.' as decimal separator
        // 2.- leave just one point as decimal separator
        sn =  sn.trim().replace(',', '.');

        // Calculate if it is allowed to be converted to double
        int dotCount = 0;

        // Commas are already dots at this point. So "1.234,5" counts two separators and is
        // refused, while "3,5" passes as "3.5".
        for (int i=0;i<sn.length();i++)
        {
            if (".".equals(sn.substring(i,i+1))) dotCount++;
        }

        if (dotCount > 1)
        {
            throw new In2testException("Num.stringToDouble","Only a decimal separator is allowed in a number: " + sn);
        }

        return sn;
    }

    /**
     * Calculate the ratio between two doubles obtained from strings,
     * using as numerator either the given value or its complement to
     * the denominator, according to the inverted parameter.
     *
     * @param numeratorString
     * @param denominatorString
     * @param precision factor applied to the numerator
     * @param scale rounding factor of the result
     * @param errorValue value returned when the ratio can't be calculated
     * @param inverted if true, the numerator is denominator minus numerator
     * @return the quotient
     */
    public static String ratio(
        String numeratorString,
        String denominatorString,
        int precision,
        int scale,
        String errorValue,
        boolean inverted)
    {
        try
        {
            // A null or unparsable string throws and is caught below, returning errorValue. A zero
            // denominator returns errorValue before the numerator is even parsed.
            double denominatorDouble = Double.parseDouble(denominatorString);

            if (denominatorDouble == 0)
            {
                return(errorValue);
            }

            double numeratorDouble = Double.parseDouble(numeratorString);

            if (inverted)
            {
                // When inverted is set, the complement is used: numerator 1 with denominator 4
                // gives 3.
                numeratorDouble = denominatorDouble - numeratorDouble;
            }

            // precision multiplies the numerator, and scale sets the rounding steps. 1/3 with
            // precision 100 and scale 100 gives round(3333.33)/100 = 33.33.
            numeratorDouble = numeratorDouble * precision;

            // Round division to the scale places
            double division = (double) Math.round((numeratorDouble/denominatorDouble)*scale)/scale;
            String r = String.valueOf(division);
            r = r.replace(",",".");

            // Every result should have a decimal place.
            if (!r.contains(".")) r+= ".0";

            return (r);
        }
        catch (RuntimeException e)
        {
            // Any runtime failure, such as a null or non-numeric string, yields errorValue instead
            // of propagating.
            return (errorValue);
        }
    }

    public static String ratio(
        String numeratorString,
        String denominatorString,
        int precision,
        int scale,
        String errorValue)
        {
            // Calls with inverted set to false, so the given numerator is used directly.
            return ratio(numeratorString,denominatorString, precision, scale, errorValue, false);
        }

} // end of Str
