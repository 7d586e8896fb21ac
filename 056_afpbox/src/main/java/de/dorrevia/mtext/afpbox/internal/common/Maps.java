/*
 * Helpers for rename maps that send old values to new ones: applying a map to a collection and
 * chaining two maps. Results keep insertion order.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Maps {
	private Maps() {
		// nothing here
	}
	
	public static <K,V> Set<V> applyMap(Collection<K> domain, Map<K,V> map) {
		Set<V> result = new LinkedHashSet<>();
		// Keys with no mapping, or mapped to null, are dropped, and equal images merge into one
		// set element.
		for (K key : domain) {
			V value = map.get(key);
			if (value != null) {
				result.add(value);
			}
		}
		return result;
	}
	
	public static <V> Set<V> applyRenameMap(Collection<V> domain, Map<V,V> renameMap) {
		// Elements that are not renamed keep their order, and the new names go at the end. For
		// example, [a, b, c] with {b→x} gives [a, c, x].
		Set<V> result = new LinkedHashSet<>(domain);
		result.removeAll(renameMap.keySet());
		result.addAll(applyMap(domain, renameMap));
		return result;
	}
	
	public static <V> Map<V,V> composeRenameMaps(Map<V,V> mapAB, Map<V,V> mapBC) {
		Map<V,V> result = new LinkedHashMap<>();
		// For example, AB {a→b} with BC {b→c, d→e} gives {b→c, d→e, a→c}. A target of AB that BC
		// does not rename is kept as is.
		result.putAll(mapBC);
		for (Map.Entry<V,V> entryAB : mapAB.entrySet()) {
			V a = entryAB.getKey();
			V b = entryAB.getValue();
			V c = mapBC.get(b);
			if (c != null) {
				result.put(a, c);
			} else {
				result.put(a, b);
			}
		}
		return result;
	}

}
