package de.dorrevia.tools.util;

import java.lang.reflect.Array;

/**
 * Small helpers for arrays.
 */
public final class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * A new array with the items of the first array followed by those of the second. Its
	 * component type is the more general of the two arrays' component types (Object where
	 * neither holds the other).
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] merge(T[] first, T[] second) {
		Class<?> firstType = first.getClass().getComponentType();
		Class<?> secondType = second.getClass().getComponentType();
		Class<?> type;
		if (firstType.isAssignableFrom(secondType)) {
			type = firstType;
		} else if (secondType.isAssignableFrom(firstType)) {
			type = secondType;
		} else {
			type = Object.class;
		}
		T[] result = (T[]) Array.newInstance(type, first.length + second.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Exchanges the items at the two indexes.
	 */
	public static void swapItems(Object[] array, int index1, int index2) {
		Object item = array[index1];
		array[index1] = array[index2];
		array[index2] = item;
	}
}
