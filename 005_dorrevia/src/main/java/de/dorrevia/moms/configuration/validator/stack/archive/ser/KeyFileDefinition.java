/*
 * Describes a fixed-width line layout as a list of field items, always kept sorted by position,
 * and renders a list of values into one text line. addItem rejects any item whose occupied columns
 * overlap an existing one, then re-sorts. getValueLine sizes a blank buffer from the last item's
 * end and writes each value at its item's start index. A separator is placed in the column just
 * before every field that does not start at column zero, and trailing blanks are trimmed.
 */
package de.dorrevia.moms.configuration.validator.stack.archive.ser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class KeyFileDefinition implements Iterable<KeyFileDefinitionItem>, Serializable {
	private final static long serialVersionUID = 7132034071753052847L;

	private final List<KeyFileDefinitionItem> list;

	KeyFileDefinition() {
		list = new ArrayList<KeyFileDefinitionItem>();
	}

	@Override
	public Iterator<KeyFileDefinitionItem> iterator() {
		return list.iterator();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("N = ").append(list.size());
		for (KeyFileDefinitionItem item : list) {
			result.append('\n').append(item.toString());
		}
		return result.toString();
	}

	/**
	 * Because each item's range also covers its separator column, adjacent fields need a
	 * one-column gap. For example, an item at 0 with length 3 covers 0..2, so an item at 3 (range
	 * 2..5) is rejected, while one at 4 is accepted.
	 */
	void addItem(final KeyFileDefinitionItem item) {
		for (KeyFileDefinitionItem curItem : list) {
			if (curItem.getRange().intersects(item.getRange())) {
				throw new IllegalArgumentException("Item " + curItem.getParameterName()
					+ " intersects with item " + item.getParameterName());
			}
		}
		list.add(item);
		// Sorting by start index lets getTotalLength use the last item and lets getValueLine pair
		// values with fields in column order.
		Collections.sort(list);
	}

	public String getValueLine(final char separator, final List<String> value) {

		// For example, if the last item starts at 10 with length 5, the buffer is 15 blanks.
		char[] charBuffer = new char[getTotalLength()];
		Arrays.fill(charBuffer, ' ');
		int idx = 0;

		for (KeyFileDefinitionItem item : this) {
			int startIdx = item.getStartIndex();
			if (startIdx > 0) {
				charBuffer[startIdx - 1] = separator;
			}

			// Values are matched to items by position in sorted order. The list needs at least one
			// entry per item, and a null entry leaves that field blank.
			String curValue = value.get(idx);
			++idx;

			if (curValue != null) {
				if (curValue.length() > item.getLength()) {
					throw new IllegalArgumentException("Value for " + item.getParameterName()
						+ " too long: " + curValue);
				}
				char[] curCharBuffer = curValue.toCharArray();
				System.arraycopy(curCharBuffer, 0, charBuffer, startIdx, curValue.length());
			}
		}

		// strip trailing blanks
		StringBuilder result = new StringBuilder(new String(charBuffer));
		// Blank or null trailing fields shorten the line, so all-null values yield an empty
		// string.
		while (result.length() > 0) {
			if (result.charAt(result.length() - 1) != ' ') {
				break;
			}
			result.setLength(result.length() - 1);
		}
		return result.toString();
	}

	private int getTotalLength() {
		if (list.isEmpty()) {
			return 0;
		}
		// With items sorted and non-overlapping, the item with the largest start also ends
		// furthest right.
		KeyFileDefinitionItem item = list.get(list.size() - 1);
		return item.getStartIndex() + item.getLength();
	}
}
