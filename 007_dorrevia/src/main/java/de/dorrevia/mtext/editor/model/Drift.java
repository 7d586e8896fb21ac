package de.dorrevia.mtext.editor.model;

/**
 * Defines a direction on the secondary axis into which an {@link AbstractReference}, which typically represents
 * a point, and also an {@link ImageExtentMarker}, which always represents a line parallel to the main axis, can move.
 * This is used for defining display  positions when a line is broken into multiple screen lines as a {@link Drift}
 * instance can express on which line (upper or lower) a point is to be located or on which of the two edges defined by
 * an {@link ImageExtentMarker} this {@link ImageExtentMarker} is to be located.
 */
public class Drift 
{
    private final byte mIdent;

    /**
     * The constructor is private, so TOP and BOTTOM are the only instances created here.
     */
    private Drift(byte ident)
    {
        mIdent = ident;
    }
    
    static byte TOP_ID = 1;
    /**
     * A drift upwards to the previous (i.e. upper) screen line of the paragraph in the document display.
     */
    public static Drift TOP = new Drift(TOP_ID);
    static byte BOTTOM_ID = 2;
    /**
     * A drift downwards to the next (i.e. lower) screen line of the paragraph in the document display.
     */
    public static Drift BOTTOM = new Drift(BOTTOM_ID);

    byte getIdent()
    {
        return mIdent;
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Equality is by identifier, not identity; hashCode returns the same identifier to stay
        // consistent with it.
        if (o instanceof Drift)
            return ((Drift)o).mIdent == mIdent;
        else
            return false;
    }
    
    @Override
    public int hashCode()
    {
        return mIdent;
    }
}
