package in2test.util;

import java.util.Random;

/**
 * Utility function to obtain pseudo-random integers, strings and dates.
 * Useful for generating data for tests.
*/
public class Rand
{
  /**
   * This generator is shared by all callers. After initialize(seed), every method draws from the
   * same reproducible sequence.
   */
  public static Random generator = null;

  /**
   * Initializes the generator with the given seed, so that the same
   * sequence of values can be obtained again
  */
  public static void initialize(int seed)
  {
    generator = new Random(seed);
  }

  /**
   * Returns a pseudo-random integer between 0 and upper-1
   *
   * @param upper the upper bound (the return value will lie in
   * the interval [0-upper))
   * @return a pseudo-random integer in the specified interval
   */
  public static int getInt(int upper)
  {
    // If initialize was not called, an unseeded generator is created on first use.
    if (generator == null)
    {
      generator = new Random();
    }

    // Random.nextInt rejects bounds below 1, so such a bound is raised to 1 and the result is
    // always 0.
    if (upper <1)
    {
      upper = 1;
    }

    return (generator.nextInt(upper)); //[0-upper(
  }

  /**
   * Returns a random string composed of n lower case letters
   * (at least one)
   *
   * @param n the length of the string to generate
   * @return the generated random string
   */
  public static String getString(int n)
  {
    StringBuilder s = new StringBuilder();

    // A zero or negative n still yields one letter.
    if (n <= 1)
    {
      s.append((char) ('a' + Rand.getInt(26)));
    }
    else
    {
      for (int i = 0; i < n; i++)
      {
        s.append(Rand.getString(1));
      }
    }

    return (s.toString());
  }

  public static Dates getDate(int yearFrom, int yearTo)
  {
    // Year lies in [yearFrom, yearTo] inclusive. Month lies in 1..12, and day in 1..31 whatever
    // the month.
    int year = getInt(yearTo - yearFrom + 1) + yearFrom;
    int month = getInt(12) + 1;
    int day = getInt(31) + 1;

    return (new Dates(year, month, day));
  }
}
