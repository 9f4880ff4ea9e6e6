/*
 * Static one-line wrappers that pass list and sorted-map operations straight to the collection's
 * own methods; the class cannot be instantiated.
 */
package in2test.portable;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * Operations on List objects
 */
public class ListUtil {
    private ListUtil() {
        // Throwing here stops even reflective creation of this static-only holder.
        throw new IllegalAccessError("Utility class");
    }

    public static void addAll(java.util.List target, java.util.List source) {
        target.addAll(source);
    }

    public static boolean isEmpty(java.util.List lst) {
        return lst.isEmpty();
    }

    public static boolean isEmpty(SortedMap lst) {
        return lst.isEmpty();
    }

    public static Object getFirstKey(SortedMap lst) {
        return lst.firstKey();
    }

    public static String[] getKeysAsString(SortedMap lst) {
        // Throws ArrayStoreException if any key is not a String; an empty map gives an empty
        // array.
        return (String[])lst.keySet().toArray(new String[0]);
    }

    public static String[] getValuesAsString(Map lst) {
        return (String[])lst.values().toArray(new String[0]);
    }

    public static void set(List<Object> lst, int index, Object obj) {
        lst.set(index, obj);
    }
}
