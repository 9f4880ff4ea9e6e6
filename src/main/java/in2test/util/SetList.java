package in2test.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Object's list that maintains a set like behaviour: it does not allows
 * duplicates
*/
public class SetList
{
  /**
   * ls keeps insertion order and mp holds each element's lower-cased key, so the two must always
   * change together.
   */
  List<Object> ls = null;
  Map<String, Object> mp = null;

  public SetList()
  {
    clear();
  }

  public void clear()
  {
      ls = new ArrayList<Object>();
      mp = new HashMap<String, Object>();
  }

  /**
   * Search the internal map for the object toString value
   *
   * @param obj the object to search
   * @return true if obj.toString exists into internal map
   */
  public boolean contains(Object obj)
  {
      // Consider all lower case to make a case insensitive search
      String st = obj.toString().toLowerCase();

      // obj must not be null. Keys are lower-cased, so "Abc" and "abc" count as the same entry.
      return(mp.containsKey(st));
  }

  public void add(Object obj)
  {
    // The first object added wins. A later one whose text differs only in case is dropped.
    if (!contains(obj))
    {
      ls.add(obj);
      mp.put(obj.toString().toLowerCase(), obj);
    }
  }

    /**
     * Like previous version, but adding another key column, instead of the string representation
     * in the toString method.
     *
     * @param obj the object to add
     * @param key String key representing the obj
     */
    public void add(Object obj, String key)
    {
      // Duplicates are judged by key only, so two equal objects with distinct keys both go in.
      if (!contains(key))
      {
        ls.add(obj);
        mp.put(key.toLowerCase(), obj);
      }
    }

  public Object get(int index)
  {
    return(ls.get(index));
  }

  public int size()
  {
    return(ls.size());
  }

  public List<Object> toList()
  {
    // Returns the backing list itself. Adding through it bypasses the duplicate check.
    return(ls);
  }

  public List<String> toStringList()
  {
    List<String> lstr = new ArrayList<String>();

    for (int i=0;i<ls.size();i++)
    {
      lstr.add(ls.get(i).toString());
    }

    return(lstr);
  }

}
