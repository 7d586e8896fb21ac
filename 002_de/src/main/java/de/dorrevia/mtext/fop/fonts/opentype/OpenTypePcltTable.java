package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.pcl.command.PCLSoftFont;
import de.dorrevia.mtext.fop.util.LoadableObject;

/**
 * PCLT table: a fixed sequence of fields read after the version field handled by
 * OpenTypeTableVersioned.
 */
public class OpenTypePcltTable extends OpenTypeTableVersioned
{
    public static final String TABLE_TAG = "PCLT";

    /**
     * Table fields
     */
    private TTFLongValue mFontNumber = new TTFLongValue(0);
    private TTFUShortValue mPitch = new TTFUShortValue(0);
    private TTFUShortValue mXHeight = new TTFUShortValue(0);
    private TTFUShortValue mStyle = new TTFUShortValue(0);
    private TTFUShortValue mTypeFamily = new TTFUShortValue(0);
    private TTFUShortValue mCapHeight = new TTFUShortValue(0);
    private TTFUShortValue mSymbolSet = new TTFUShortValue(0);
    /**
     * Typeface, character complement and file name are fixed-length strings of 16, 8 and 6
     * characters.
     */
    private TTFStringValue mTypeface = new TTFStringValue(16);
    private TTFStringValue mCharacterComplement = new TTFStringValue(8);
    private TTFStringValue mFileName = new TTFStringValue(6);
    private TTFCharValue mStrokeWeight = new TTFCharValue(0);
    private TTFCharValue mWidthType = new TTFCharValue(0);
    private TTFByteValue mSerifStyle = new TTFByteValue(0);
    private TTFByteValue mReserved = new TTFByteValue(0);

    public OpenTypePcltTable()
    {
        // 0x10000 is version 1.0 in 16.16 fixed point.
        super(TABLE_TAG, new TTFLongValue(0x10000));
    }

    /**
     * This method provides the format of the pclt table as a stream
     * 
     * @return
     *      The stream format of the pclt table
     */
    protected LoadableObject[] doGetStreamFormat()
    {
        // Stream order is the file layout; reordering shifts every following field.
        return joinObjectArrays(super.doGetStreamFormat(),
                new LoadableObject[] {
                    this.mFontNumber,
                    this.mPitch,
                    this.mXHeight,
                    this.mStyle,
                    this.mTypeFamily,
                    this.mCapHeight,
                    this.mSymbolSet,
                    this.mTypeface,
                    this.mCharacterComplement,
                    this.mFileName,
                    this.mStrokeWeight,
                    this.mWidthType,
                    this.mSerifStyle,
                    this.mReserved});
    }

    /**
     * This method returns the font number
     * 
     * @return
     *      The font number
     */
    public int getFontNumber()
    {
        return this.mFontNumber.getValue();
    }
    
    /**
     * This method returns the font pitch
     * 
     * @return
     *      The font pitch
     */
    public int getPitch()
    {
        return this.mPitch.getValue();
    }
    
    /**
     * This method returns the font's x-height
     * 
     * @return
     *      The font's x-height
     */
    public int getXHeight()
    {
        return this.mXHeight.getValue();
    }
    
    /**
     * This method returns the font's cap height
     * 
     * @return
     *      The font's cap height
     */
    public int getCapHeight()
    {
        return this.mCapHeight.getValue();
    }
    
    /**
     * This method returns the width type defined in the table
     * 
     * @return
     *      The width type defined in the table
     */
    public PCLSoftFont.WidthType getWidthType()
    {
        return PCLSoftFont.WidthType.translate(this.mWidthType.getValue());
    }

    /**
     * This method returns the stroke weight defined in the table
     * 
     * @return
     *      The stroke weight defined in the table
     */
    public PCLSoftFont.StrokeWeight getStrokeWeight()
    {
        return PCLSoftFont.StrokeWeight.translate(this.mStrokeWeight.getValue());
    }

    /**
     * This method returns true, if the serifs value in the serif 
     * style is set, otherwise false will be returned
     * 
     * @return
     *      true, if the serifs value in the serif style is set, 
     *      otherwise false
     */
    public boolean hasSerifs()
    {
        int serifStyle = this.mSerifStyle.getValue();
        
        // Shift the serifs bits to the right side
        serifStyle >>= 6;
        
        // Only use the serifs bits 
        serifStyle &= 3;
        
        // Only the value 1 in bits 6 and 7 counts as no serifs, so 0, 2 and 3 all report serifs.
        // Example: 0x45 >> 6 = 1 gives false, and 0x80 >> 6 = 2 gives true. The mask keeps the
        // result in 0..3 even if the byte comes back sign-extended.
        return 1 != serifStyle;
    }
}
