package org.apache.xmlgraphics.fonts;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for a type of the modified XML Graphics Commons build that this program was made with.
 * No public release holds it; it carries only the members the program calls.
 */
public class ConversionTable<T> {

    private final Map<Integer, T> mTable = new HashMap<Integer, T>();

    /** Stores the value for the code point, replacing an earlier one. */
    public void put(int codePoint, T value) {
        mTable.put(codePoint, value);
    }

    /** Returns the value for the code point, or null if it has none. */
    public T get(int codePoint) {
        return mTable.get(codePoint);
    }
}
