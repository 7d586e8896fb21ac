package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

/**
 * Holds only the post table header fields; data after mMaxMemType1 is not part of this stream
 * format.
 */
public class OpenTypePostTable extends OpenTypeTableVersioned
{
    public static final String TABLE_TAG = "post";

    /**
     * Table fields
     */
    private TTFLongValue mItalicAngle = new TTFLongValue(0);
    private TTFFWordValue mUnderlinePosition = new TTFFWordValue(0);
    private TTFFWordValue mUnderlineThickness = new TTFFWordValue(0);
    private TTFULongValue mIsFixedPitch = new TTFULongValue(0);
    private TTFULongValue mMinMemType42 = new TTFULongValue(0);
    private TTFULongValue mMaxMemType42 = new TTFULongValue(0);
    private TTFULongValue mMinMemType1 = new TTFULongValue(0);
    private TTFULongValue mMaxMemType1 = new TTFULongValue(0);

    public OpenTypePostTable()
    {
        // Version is fixed at 0x10000, which is 1.0 in 16.16 fixed point.
        super(TABLE_TAG, new TTFLongValue(0x10000));
    }

    /**
     * This method provides the format of the post table as a stream
     * 
     * @return
     *      The stream format of the post table
     */
    protected LoadableObject[] doGetStreamFormat()
    {
        return joinObjectArrays(super.doGetStreamFormat(),
                new LoadableObject[] {
                    this.mItalicAngle,
                    this.mUnderlinePosition,
                    this.mUnderlineThickness,
                    this.mIsFixedPitch,
                    this.mMinMemType42,
                    this.mMaxMemType42,
                    this.mMinMemType1,
                    this.mMaxMemType1});
        
    }

    /**
     * This method returns the italic angle of the font
     * 
     * @return
     *      The italic angle of the font
     */
    public int getItalicAngle()
    {
        // Raw value as read, not degrees. The post table stores this angle in 16.16 fixed point,
        // so -12.5 degrees reads as -819200.
        return this.mItalicAngle.getValue();
    }

    /**
     * This method returns the underline position of the font
     * 
     * @return
     *      The underline position of the font
     */
    public int getUnderlinePosition()
    {
        return this.mUnderlinePosition.getValue();
    }

    /**
     * This method returns the underline thickness of the font
     * 
     * @return
     *      The underline thickness of the font
     */
    public int getUnderlineThickness()
    {
        return this.mUnderlineThickness.getValue();
    }

    /**
     * This method returns whether the font is fixed pitch
     *
     * @return
     *      True, if the font is fixed pitch
     */
    public boolean isFixedPitch()
    {
        // Any nonzero value counts as fixed pitch, not only 1.
        return 0L != this.mIsFixedPitch.getValue();
    }
}
