/*
 * Renders a list of integers as bracketed text with every value raised by one.
 */
package de.dorrevia.mtext.compare.util;

import java.util.Iterator;
import java.util.List;

public class LogUtils {

	public static String listToStringPlusPlusOne(List<Integer> list) {
		// An empty list returns null rather than "[]"; for example, [0,2] gives "[1,3]".
		if (!list.isEmpty()) {
			String arrayAsString = "[";
			Iterator<Integer> iterator = list.iterator();
			while (iterator.hasNext()) {
				int index = iterator.next();
				arrayAsString += index + 1;
				if (iterator.hasNext()) {
					arrayAsString += ",";
				}
			}
			arrayAsString += "]";
			return arrayAsString;
		}
		return null;
	}

}
