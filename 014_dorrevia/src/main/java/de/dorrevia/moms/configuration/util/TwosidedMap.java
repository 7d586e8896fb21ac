/*
 * Maps values in both directions by keeping two parallel lists, where position i of one list pairs
 * with position i of the other.
 */
package de.dorrevia.moms.configuration.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that can be used to map two object types to each other.
 *
 *
 */
public class TwosidedMap<T, U> {
	private ArrayList<T> ts = new ArrayList<>();
	private ArrayList<U> us = new ArrayList<>();

	/**
	 * Rejects null or unequal-length arrays; for example, {"a","b"} and {1,2} make getU("b") find
	 * index 1 and return 2.
	 */
	public TwosidedMap(T[] t, U[] u) throws IllegalArgumentException
	{
		if (t == null || u == null || t.length != u.length)
			throw new IllegalArgumentException();

		for (int i=0; i<t.length; ++i)
			ts.add(t[i]);
		for (int i=0; i<u.length; ++i)
			us.add(u[i]);
	}

	/**
	 * indexOf matches by equals, so the first of duplicate keys wins, and an unmapped key throws.
	 */
	public T getT(U u) throws IllegalArgumentException
	{
		int index = us.indexOf(u);
		if (index < 0)
			throw new IllegalArgumentException("Key " + u + " not mapped.");

		return ts.get(index);
	}

	public U getU(T t) throws IllegalArgumentException
	{
		int index = ts.indexOf(t);
		if (index < 0)
			throw new IllegalArgumentException("Key " + t + " not mapped.");

		return us.get(index);
	}

	/**
	 * Returns the live list, so changing it without the other list breaks the index pairing.
	 */
	public List<T> getTs() {
		return ts;
	}

	public List<U> getUs() {
		return us;
	}
}
