package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

/**
 * Version 1 of the OS/2 table: the version 0 fields followed by two code page range fields.
 */
public class OpenTypeOS2TableV1 extends OpenTypeOS2Table
{
    private TTFULongValue mCodePageRange1 = new TTFULongValue(0);
    private TTFULongValue mCodePageRange2 = new TTFULongValue(0);

    /**
     * Initialize this Object
     */
    public OpenTypeOS2TableV1()
    {
        this(new TTFUShortValue(1));
    }
    
    /**
     * Initialize the object
     */
    protected OpenTypeOS2TableV1(TTFUShortValue version)
    {
        super(version);
    }
    
    /**
     * This method provides the stream format of the os/2 table, version 1
     * 
     * @return
     *      The stream format of the os/2 table, version 1
     */
    protected LoadableObject[] doGetStreamFormat()
    {
        // Appended after all version 0 fields; OpenTypeOS2TableV2 appends its own fields after
        // these.
        return joinObjectArrays(super.doGetStreamFormat(),
                new LoadableObject[] {
                    this.mCodePageRange1,
                    this.mCodePageRange2});
    }
}
