/*
 * Version 4 OS/2 table handler; it streams exactly the version 2 field layout.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

public class OpenTypeOS2TableV4 extends OpenTypeOS2TableV3
{
    /**
     * Initialize this Object
     */
    public OpenTypeOS2TableV4()
    {
        // Version 4 is written into the table.
        this(new TTFUShortValue(4));
    }
    
    /**
     * Initialize the object
     */
    protected OpenTypeOS2TableV4(TTFUShortValue version)
    {
        super(version);
    }
}
