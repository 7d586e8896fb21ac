/*
 * Closed set of four image placements: TOPLEFT (0), TILED (1), STRETCHED (2) and CENTERED (3),
 * created only here through the private constructor. Equality and hash both rest on the ident. The
 * name serves two outputs: toString puts a prefix before it for display, while toMTextString
 * returns it bare.
 */
package de.dorrevia.mtext.editor.device;

public class ImagePosition
{
    private final int mIdent;
    private final String mName;
    /**
     * The *_ID values are compile-time constants, so placing them between the instance fields does
     * not disturb initialisation order.
     */
    public static final int TOPLEFT_ID = 0;


    private ImagePosition(int id, String name)
    {
        mIdent = id;
        mName = name;
    }
    
    
    public int getIdent()
    {
        return mIdent;
    }
    
    @Override
    public int hashCode()
    {
        return mIdent;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof ImagePosition)
        {
            if (((ImagePosition)o).mIdent == mIdent)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public String toString()
    {
        return "Image position " + mName;
    }
    
    public String toMTextString()
    {
    	return mName;
    }

    public static final ImagePosition TOPLEFT = new ImagePosition(TOPLEFT_ID, "TOPLEFT");

    public static final int TILED_ID = 1;
    public static final ImagePosition TILED = new ImagePosition(TILED_ID, "TILED");

    public static final int STRETCHED_ID = 2;
    public static final ImagePosition STRETCHED = new ImagePosition(STRETCHED_ID, "STRETCHED");

    public static final int CENTERED_ID = 3;
    public static final ImagePosition CENTERED = new ImagePosition(CENTERED_ID, "CENTERED");
}
