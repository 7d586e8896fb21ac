package org.apache.xmlgraphics.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code SegmentedIntCharMap} is an implementation of a char map with an {@code int} based key
 * type, that is backed by a map of char arrays rather than char elements.  The map is segmented
 * into segments of 256 entries each; a segment is created the first time one of its keys is put.
 * Unset entries hold the replacement character U+FFFD.
 */
public class SegmentedIntCharMap {

    private static final int SEGMENT_SHIFT = 8;
    private static final int SEGMENT_SIZE = 1 << SEGMENT_SHIFT; // 256
    private static final int SEGMENT_MASK = SEGMENT_SIZE - 1;

    private Map<Integer,char[]> mSegments;

    /**
     * Default constructor.
     */
    public SegmentedIntCharMap() {
        super();
        mSegments = new HashMap<Integer, char[]>();
    }

    /**
     * Returns the value associated with the specified key, returning U+FFFD
     * if there is none.
     *
     * @param key the key of char to return the value for
     * @return the value for the key (currently unicode)
     */
    public char get ( int key ) {
        // Key 0x1234 lands in segment 0x12 at index 0x34. The shift is arithmetic, so key -1 maps
        // to segment -1, index 255.
        char[] segment = mSegments.get ( key >> SEGMENT_SHIFT );
        if ( segment == null ) {
            return '\ufffd';
        }
        return segment [ key & SEGMENT_MASK ];
    }

    /**
     * Associates a value with a key, or if it already has a mapping the old value for the key is
     * replaced with the new one.
     *
     * @param key the key to add/update
     * @param value the new value to associate with it
     */
    public void put ( int key, char value ) {
        char[] segment = mSegments.get ( key >> SEGMENT_SHIFT );
        if ( segment == null ) {
            segment = new char [ SEGMENT_SIZE ];
            // Filling with U+FFFD makes unset slots in an existing segment read the same as keys
            // in a missing segment. A stored U+FFFD cannot be told apart from no entry.
            Arrays.fill ( segment, '\ufffd' );
            mSegments.put ( key >> SEGMENT_SHIFT, segment );
        }
        segment [ key & SEGMENT_MASK ] = value;
    }

}
