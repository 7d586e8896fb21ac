package de.dorrevia.mtext.fop.fonts.opentype;

/**
 * OpenType/TrueType version 3 of the os/2 table
 */
public class OpenTypeOS2TableV3 extends OpenTypeOS2TableV2
{
    /**
     * Initialize this Object
     */
    public OpenTypeOS2TableV3()
    {
        // Adds no fields; the layout equals version 2 and only the version number differs.
        this(new TTFUShortValue(3));
    }
    
    /**
     * Initialize the object
     */
    protected OpenTypeOS2TableV3(TTFUShortValue version)
    {
        super(version);
    }
}
