package org.apache.xmlgraphics.fonts;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for a type of the modified XML Graphics Commons build that this program was made with.
 * No public release holds it; it carries only the members the program calls.
 */
public class ConversionTable<T> {

    private final Map<Integer, T> mTable;

    /** Creates an empty table. */
    public ConversionTable() {
        mTable = new HashMap<Integer, T>();
    }

    /** Creates a table with the entries of the given one; later changes to either leave the other as it is. */
    public ConversionTable(ConversionTable<T> source) {
        mTable = new HashMap<Integer, T>(source.mTable);
    }

    /** Stores the value for the code point, replacing an earlier one. */
    public void put(int codePoint, T value) {
        mTable.put(codePoint, value);
    }

    /** Returns the value for the code point, or null if it has none. */
    public T get(int codePoint) {
        return mTable.get(codePoint);
    }
}
