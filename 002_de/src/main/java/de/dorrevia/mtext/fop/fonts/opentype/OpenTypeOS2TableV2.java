package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

/**
 * Version 2 of the OS/2 table, adding x-height, cap height, default char, break char and max
 * context after the version 1 fields.
 */
public class OpenTypeOS2TableV2 extends OpenTypeOS2TableV1
{
    private TTFShortValue mXHeight = new TTFShortValue(0);
    private TTFShortValue mCapHeight = new TTFShortValue(0);
    
    private TTFUShortValue mDefaultChar = new TTFUShortValue(0);
    private TTFUShortValue mBreakChar = new TTFUShortValue(0);
    private TTFUShortValue mMaxContext = new TTFUShortValue(0);

    /**
     * Initialize this Object
     */
    public OpenTypeOS2TableV2()
    {
        this(new TTFUShortValue(2));
    }
    
    /**
     * Initialize the object
     */
    protected OpenTypeOS2TableV2(TTFUShortValue version)
    {
        super(version);
    }

    /**
     * This method returns the stream format of the os/2 table, version 2
     * 
     * @return
     *      The stream format of the os/2 table, version 2
     */
    protected LoadableObject[] doGetStreamFormat()
    {
        // These five fields follow mCodePageRange2, and their order must stay as listed.
        return joinObjectArrays(super.doGetStreamFormat(),
                new LoadableObject[] {
                        this.mXHeight,
                        this.mCapHeight,
                        this.mDefaultChar,
                        this.mBreakChar,
                        this.mMaxContext});
    }
    
    /**
     * Get the capital height of the font
     */
    public int getCapHeight()
    {
        // Overrides the base version, which always returns 0, with the loaded value.
        return this.mCapHeight.getValue();
    }
}
