package de.dorrevia.tools.util;

import de.dorrevia.tools.xml.config.ui.nodeeditor.impl.NameValuePair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Small helpers for collections and maps.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * True for null and for an empty collection.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	/**
	 * The first element, or null for null or an empty collection.
	 */
	public static <T> T getFirst(Collection<T> collection) {
		if (isEmpty(collection)) {
			return null;
		}
		return collection.iterator().next();
	}

	/**
	 * The last element, or null for null or an empty list.
	 */
	public static <T> T getLast(List<T> list) {
		if (isEmpty(list)) {
			return null;
		}
		return list.get(list.size() - 1);
	}

	/**
	 * Puts each pair's name as key and its value as value into the map and returns the map.
	 */
	public static Map<String, String> fillMap(Map<String, String> map, NameValuePair... pairs) {
		for (NameValuePair pair : pairs) {
			map.put(pair.getName(), pair.getValue());
		}
		return map;
	}
}
