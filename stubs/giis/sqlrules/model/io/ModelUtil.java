/*
 * Stand-in for the model utilities of the rule service's library (giis.sqlrules.model.io), which is
 * not fetched: the members in2test.sql.schema.SQLSchema calls.
 */
package giis.sqlrules.model.io;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModelUtil {

	/**
	 * The list, or an empty list if null.
	 */
	public static <T> List<T> safe(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}

	/**
	 * The value of a key in a map of extended attributes, or "" if the map or the key is missing.
	 */
	public static String safe(Map<String, String> map, String key) {
		if (map == null || map.get(key) == null)
			return "";
		return map.get(key);
	}
}
