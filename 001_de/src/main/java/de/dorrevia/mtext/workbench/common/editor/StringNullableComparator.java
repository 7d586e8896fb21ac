package de.dorrevia.mtext.workbench.common.editor;

import java.util.Comparator;

/**
 * Compares strings lexicographically; null is taken as equal to null and as smaller than any
 * string, so lists holding null can be sorted.
 */
public final class StringNullableComparator implements Comparator<String>
{
	private static final StringNullableComparator INSTANCE = new StringNullableComparator();

	private StringNullableComparator()
	{
	}

	public static StringNullableComparator getInstance()
	{
		return INSTANCE;
	}

	@Override
	public int compare(String s1, String s2)
	{
		if (s1 == null)
			return s2 == null ? 0 : -1;
		if (s2 == null)
			return 1;
		return s1.compareTo(s2);
	}
}
