package de.dorrevia.mtext.pclbox.internal.common;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts how often each string occurs.
 */
public final class StringHistogram {

	private final Map<String, Integer> mCounts = new TreeMap<>();

	public void add(String key) {
		mCounts.merge(key, 1, Integer::sum);
	}

	public boolean isEmpty() {
		return mCounts.isEmpty();
	}

	/**
	 * One line per string, in string order: the count, right aligned, then the string, e.g.
	 * "     3  &lt;ESC&gt; &amp;l # O\n".
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		for (Map.Entry<String, Integer> entry : mCounts.entrySet()) {
			stringBuilder.append(String.format("%6d  %s\n", entry.getValue(), entry.getKey()));
		}
		return stringBuilder.toString();
	}
}
