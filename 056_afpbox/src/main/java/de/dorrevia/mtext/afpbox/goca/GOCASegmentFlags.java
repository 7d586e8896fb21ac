package de.dorrevia.mtext.afpbox.goca;

/**
 * Flags for GOCA object segments.
 */
public final class GOCASegmentFlags {

    /**
     * Marks the segment as unchained.
     */
    public static final int UNCHAINED = 0x80;

    /**
     * The GOCA orders following this field are prolog orders.
     */
    public static final int PROLOG = 0x20;

    /**
     * Mask for the segment append bits.
     */
    public static final int MASK_APPEND = 0x06;

    /**
     * Defines that this segment is a new segment.
     */
    public static final int NEW_SEGMENT = 0x00;

    /**
     * Defines that this segment is appended to a previous segment.
     */
    public static final int APPEND = 0x06;

    /**
     * Private constructor to avoid class instancing.
     */
    private GOCASegmentFlags() {
        // empty.
    }

}
