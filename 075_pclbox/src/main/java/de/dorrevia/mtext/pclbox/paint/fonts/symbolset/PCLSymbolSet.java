/*
 * Holds one immutable symbol set: an optional name, a required ID, and items that each map a code
 * point to a Unicode code point with an optional description. The constructor sorts the items by
 * code point and indexes them twice, by code point and by Unicode code point, in unmodifiable maps
 * that keep that sorted order. Equality and the cached hash use the name, the ID and the code
 * point map only.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.symbolset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PCLSymbolSet {
	public final String mName;
	public final PCLSymbolSetID mSymbolSetID;
	public final Map<Integer, PCLSymbolSetItem> mMapCodepointToItem;
	public final Map<Integer, PCLSymbolSetItem> mMapUnicodeCodepointToItem;
	private final int mHashCode;

	public PCLSymbolSet(final String name, final PCLSymbolSetID symbolSetID, final Collection<PCLSymbolSetItem> items) {
		// The name may be null, but the ID and the item collection may not; a null element inside
		// items fails with a NullPointerException during sorting or indexing.
		if ((symbolSetID == null) || (items == null)) {
			throw new IllegalArgumentException("Null is not allowed here.");
		}

		mName = name;
		mSymbolSetID = symbolSetID;

		// fill item maps
		final Map<Integer, PCLSymbolSetItem> mapCodepointToItem = new LinkedHashMap<>();
		final Map<Integer, PCLSymbolSetItem> mapUnicodeCodepointToItem = new LinkedHashMap<>();
		final List<PCLSymbolSetItem> sortedItems = new ArrayList<>(items);

		// Inserting in sorted order makes both LinkedHashMaps iterate in ascending code point
		// order, so toString and the marshaller list items that way whatever order the caller
		// passed.
		Collections.sort(sortedItems, (a, b) -> Integer.compare(a.mCodepoint, b.mCodepoint));

		// A repeated key keeps the item put last, and the sort is stable, so among equal keys the
		// later one wins: for items 0x41 -> u0041 and 0x61 -> u0041, only 0x61 stays under u0041
		// because it sorts after 0x41.
		for (final PCLSymbolSetItem item : sortedItems) {
			mapCodepointToItem.put(item.mCodepoint, item);
			mapUnicodeCodepointToItem.put(item.mUnicodeCodepoint, item);
		}

		mMapCodepointToItem = Collections.unmodifiableMap(mapCodepointToItem);
		mMapUnicodeCodepointToItem = Collections.unmodifiableMap(mapUnicodeCodepointToItem);

		// The hash can be computed once because all three inputs are final and the items' fields
		// are final too; it uses the same fields as equals.
		mHashCode = Objects.hash(mName, mSymbolSetID, mMapCodepointToItem);
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		final PCLSymbolSet other = (PCLSymbolSet) obj;
		// The Unicode map is not compared, so two sets can be equal even when their Unicode
		// indexes differ.
		return Objects.equals(mName, other.mName) && Objects.equals(mSymbolSetID, other.mSymbolSetID) && Objects.equals(mMapCodepointToItem, other.mMapCodepointToItem);
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();

		builder.append("PCLSymbolSet [\n    name: ");
		builder.append(mName);
		builder.append("\n    symbolSetID: ");
		builder.append(mSymbolSetID);
		builder.append("\n");

		for (final PCLSymbolSetItem item : mMapCodepointToItem.values()) {
			builder.append("\n    ");
			builder.append(item.toString());
		}

		builder.append("\n]");

		return builder.toString();
	}

	public static final class PCLSymbolSetItem {
		public final int mCodepoint;
		public final int mUnicodeCodepoint;
		public final String mDescription;

		public PCLSymbolSetItem(final int codepoint, final int unicodeCodepoint, final String description) {
			mCodepoint = codepoint;
			mUnicodeCodepoint = unicodeCodepoint;
			mDescription = description;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + mCodepoint;
			result = prime * result + Objects.hashCode(mDescription);
			result = prime * result + mUnicodeCodepoint;
			return result;
		}

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			} else if ((obj == null) || (getClass() != obj.getClass())) {
				return false;
			}
			final PCLSymbolSetItem other = (PCLSymbolSetItem) obj;
			return (mCodepoint == other.mCodepoint) && (mUnicodeCodepoint == other.mUnicodeCodepoint) && Objects.equals(mDescription, other.mDescription);
		}

		@Override
		public String toString() {
			if (mDescription != null) {
				// Code point 0x41, Unicode 0x41 and description "A" print as 0x41 -> u0041 'A'
				// (A); the char cast keeps only the low 16 bits of the Unicode value.
				return String.format("0x%02x -> u%04x '%s' (%s)", mCodepoint, mUnicodeCodepoint, (char) mUnicodeCodepoint, mDescription);
			} else {
				return String.format("0x%02x -> u%04x '%s'", mCodepoint, mUnicodeCodepoint, (char) mUnicodeCodepoint);
			}
		}
	}
}
