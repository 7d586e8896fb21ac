package de.dorrevia.tools.util;

import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A comparator that works out each object's compare value once ({@link #getCompareValue}) and
 * compares those values ({@link #compareValues}); meant for one sort.
 */
public abstract class AbstractCachedComparator<T, V> implements Comparator<T> {

	private final Map<T, V> mCompareValues = new IdentityHashMap<T, V>();

	/**
	 * The value by which the object is compared.
	 */
	protected abstract V getCompareValue(T object);

	protected abstract int compareValues(V value1, V value2);

	@Override
	public int compare(T object1, T object2) {
		return compareValues(cachedCompareValue(object1), cachedCompareValue(object2));
	}

	private V cachedCompareValue(T object) {
		if (mCompareValues.containsKey(object)) {
			return mCompareValues.get(object);
		}
		V value = getCompareValue(object);
		mCompareValues.put(object, value);
		return value;
	}
}
