/*
 * Holds one PCL symbol set as an immutable value: its name, its ID and its items, each pairing a
 * PCL code point with a Unicode code point and an optional description. The constructor sorts the
 * items by PCL code point and fills two read-only maps from them, one keyed by PCL code point and
 * one by Unicode code point, so lookups in either direction reach the same item objects. Equality
 * and the cached hash cover the name, the ID and the PCL code point map only, while the nested
 * item type compares all three of its fields.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.symbolset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a PCL symbol set: a named set of items, each mapping a
 * PCL code point to a Unicode code point, identified by a symbol set ID.
 */
public final class PCLSymbolSet {

    public final String mName;
    public final PCLSymbolSetID mSymbolSetID;
    /**
     * Iterates in ascending PCL code point order, which is the order toString and the marshaller
     * print the items in.
     */
    public final Map<Integer, PCLSymbolSetItem> mMapCodepointToItem;
    /**
     * Not part of equals or hashCode. When several items share a Unicode code point, the one with
     * the highest PCL code point is kept, because later puts replace earlier ones.
     */
    public final Map<Integer, PCLSymbolSetItem> mMapUnicodeCodepointToItem;

    private final int mHashCode;

    /**
     * The name may be null; it is kept as given and compared with Objects.equals.
     */
    public PCLSymbolSet(String name, PCLSymbolSetID symbolSetID, Collection<PCLSymbolSetItem> items) {
        if ((symbolSetID == null) || (items == null)) {
            throw new IllegalArgumentException("Null is not allowed here.");
        }

        mName = name;
        mSymbolSetID = symbolSetID;

        Map<Integer, PCLSymbolSetItem> mapCodepointToItem = new LinkedHashMap<>();
        Map<Integer, PCLSymbolSetItem> mapUnicodeCodepointToItem = new LinkedHashMap<>();
        List<PCLSymbolSetItem> sortedItems = new ArrayList<>(items);
        // Collections.sort is stable, so items with the same PCL code point keep their input
        // order, and the last of them is the one left in both maps.
        Collections.sort(sortedItems, (p1, p2) -> Integer.compare(p1.mCodepoint, p2.mCodepoint));
        for (PCLSymbolSetItem item : sortedItems) {
            mapCodepointToItem.put(item.mCodepoint, item);
            mapUnicodeCodepointToItem.put(item.mUnicodeCodepoint, item);
        }
        mMapCodepointToItem = Collections.unmodifiableMap(mapCodepointToItem);
        mMapUnicodeCodepointToItem = Collections.unmodifiableMap(mapUnicodeCodepointToItem);

        // Computed once, which stays correct because every field it reads is final and both maps
        // are unmodifiable.
        mHashCode = Objects.hash(mName, mSymbolSetID, mMapCodepointToItem);
    }

    @Override
    public int hashCode() {
        return mHashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        PCLSymbolSet other = (PCLSymbolSet) obj;
        return    Objects.equals(mName, other.mName)
               && Objects.equals(mSymbolSetID, other.mSymbolSetID)
               && Objects.equals(mMapCodepointToItem, other.mMapCodepointToItem);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PCLSymbolSet [\n    name: ");
        builder.append(mName);
        builder.append("\n    symbolSetID: ");
        builder.append(mSymbolSetID);
        builder.append("\n");
        for (PCLSymbolSetItem item : mMapCodepointToItem.values()) {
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

        public PCLSymbolSetItem(int codepoint, int unicodeCodepoint, String description) {
            mCodepoint = codepoint;
            mUnicodeCodepoint = unicodeCodepoint;
            mDescription = description;
        }

        @Override
        public int hashCode() {
            // Mixes the same three fields that equals compares, so equal items always hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + mCodepoint;
            result = prime * result + Objects.hashCode(mDescription);
            result = prime * result + mUnicodeCodepoint;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if ((obj == null) || (getClass() != obj.getClass())) {
                return false;
            }
            PCLSymbolSetItem other = (PCLSymbolSetItem) obj;
            return    (mCodepoint == other.mCodepoint)
                   && (mUnicodeCodepoint == other.mUnicodeCodepoint)
                   && Objects.equals(mDescription, other.mDescription);
        }

        @Override
        public String toString() {
            if (mDescription != null) {
                // The char cast keeps only the low 16 bits. For example, code point 0x41 with
                // Unicode 0x0041 and no description prints as 0x41 -> u0041 'A'.
                return String.format("0x%02x -> u%04x '%s' (%s)", mCodepoint, mUnicodeCodepoint, (char)mUnicodeCodepoint, mDescription);
            } else {
                return String.format("0x%02x -> u%04x '%s'", mCodepoint, mUnicodeCodepoint, (char)mUnicodeCodepoint);
            }
        }
    }
}
