package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

/**
 * Version 0 layout of the OS/2 table. Each versioned subclass appends its own fields after these,
 * so a subclass's stream format always starts with this class's fields in this order.
 */
public class OpenTypeOS2Table extends OpenTypeTableVersioned
{
    public static final String TABLE_TAG = "OS/2";

    /**
     * Table fields
     */
    private TTFShortValue mAvgCharWidth = new TTFShortValue(0);
    public static final int WEIGHT_THIN = 100;
    public static final int WEIGHT_EXTRALIGHT = 200;
    public static final int WEIGHT_LIGHT = 300;
    public static final int WEIGHT_NORMAL = 400;
    public static final int WEIGHT_MEDIUM = 500;
    public static final int WEIGHT_SEMIBOLD = 600;
    public static final int WEIGHT_BOLD = 700;
    public static final int WEIGHT_EXTRABOLD = 800;
    public static final int WEIGHT_BLACK = 900;
    /**
     * Defaults to WEIGHT_MEDIUM (500) until a loaded value replaces it.
     */
    private TTFUShortValue mWeightClass = new TTFUShortValue(WEIGHT_MEDIUM);
    public static final int WIDTH_ULTRA_CONDENSED = 1;
    public static final int WIDTH_EXTRA_CONDENSED = 2;
    public static final int WIDTH_CONDENSED = 3;
    public static final int WIDTH_SEMI_CONDENSED = 4;
    public static final int WIDTH_NORMAL = 5;
    public static final int WIDTH_SEMI_EXPANDED = 6;
    public static final int WIDTH_EXPANDED = 7;
    public static final int WIDTH_EXTRA_EXPANDED = 8;
    public static final int WIDTH_ULTRA_EXPANDED = 9;
    /**
     * Defaults to WIDTH_NORMAL (5); the width constants run from 1 to 9.
     */
    private TTFUShortValue mWidthClass = new TTFUShortValue(WIDTH_NORMAL);
    private TTFUShortValue mFsType = new TTFUShortValue(0);
    private TTFShortValue mSubscriptXSize = new TTFShortValue(0);
    private TTFShortValue mSubscriptYSize = new TTFShortValue(0);
    private TTFShortValue mSubscriptXOffset = new TTFShortValue(0);
    private TTFShortValue mSubscriptYOffset = new TTFShortValue(0);
    private TTFShortValue mSuperscriptXSize = new TTFShortValue(0);
    private TTFShortValue mSuperscriptYSize = new TTFShortValue(0);
    private TTFShortValue mSuperscriptXOffset = new TTFShortValue(0);
    private TTFShortValue mSuperscriptYOffset = new TTFShortValue(0);
    private TTFShortValue mStrikeoutSize = new TTFShortValue(0);
    private TTFShortValue mStrikeoutPosition = new TTFShortValue(0);
    private TTFShortValue mFamilyClass = new TTFShortValue(0);
    private OpenTypePanoseDescription mPanose = new OpenTypePanoseDescription();
    private TTFULongValue mUnicodeRange1 = new TTFULongValue(0);
    private TTFULongValue mUnicodeRange2 = new TTFULongValue(0);
    private TTFULongValue mUnicodeRange3 = new TTFULongValue(0);
    private TTFULongValue mUnicodeRange4 = new TTFULongValue(0);
    /**
     * Four-character vendor identifier, read as a fixed-length string.
     */
    private TTFStringValue mVendID = new TTFStringValue(4);
    private TTFUShortValue mFontSelection = new TTFUShortValue(0);
    private TTFUShortValue mFirstCharIndex = new TTFUShortValue(0);
    private TTFUShortValue mLastCharIndex = new TTFUShortValue(0);
    private TTFShortValue mTypoAscender = new TTFShortValue(0);
    
    private TTFShortValue mTypoDescender = new TTFShortValue(0);
    private TTFShortValue mTypoLineGap = new TTFShortValue(0);
    private TTFUShortValue mWinAscent = new TTFUShortValue(0);
    private TTFUShortValue mWinDescent = new TTFUShortValue(0);

    /**
     * Initialize this Object
     */
    public OpenTypeOS2Table()
    {
        // Without a version argument the table reports version 0, which is the layout declared
        // here.
        this(new TTFUShortValue(0));
    }
    
    /**
     * Initialize the object
     */
    protected OpenTypeOS2Table(TTFUShortValue version)
    {
        super(TABLE_TAG, version);
    }
    
    /**
     * This method returns all the table versions handlers for
     * this table
     * 
     *  @return
     *      The array with all table versions
     */
    protected OpenTypeOS2Table[] getVersionHandlers()
    {
        // One handler per version from 1 to 4, each a fresh instance; this class itself covers
        // version 0.
        return new OpenTypeOS2Table[] {
                new OpenTypeOS2TableV1(),
                new OpenTypeOS2TableV2(),
                new OpenTypeOS2TableV3(),
                new OpenTypeOS2TableV4()};
    }
    
    /**
     * This method provides the stream format of the os/2 table
     * 
     * @return
     *      The stream format of the os/2 table
     */
    protected LoadableObject[] doGetStreamFormat()
    {
        // The order of these entries is the byte order in the file, so moving, adding or removing
        // one shifts every later field. The fields from super.doGetStreamFormat() come first.
        // Splitting the list into two joined arrays does not change the order.
        return joinObjectArrays(super.doGetStreamFormat(),
                   joinObjectArrays(
                      new LoadableObject[] {
                        this.mAvgCharWidth,
                        this.mWeightClass,
                        this.mWidthClass,
                        this.mFsType,
                        this.mSubscriptXSize,
                        this.mSubscriptYSize,
                        this.mSubscriptXOffset,
                        this.mSubscriptYOffset,
                        this.mSuperscriptXSize,
                        this.mSuperscriptYSize,
                        this.mSuperscriptXOffset,
                        this.mSuperscriptYOffset,
                        this.mStrikeoutSize,
                        this.mStrikeoutPosition,
                        this.mFamilyClass,
                        this.mPanose,
                        this.mUnicodeRange1,
                        this.mUnicodeRange2,
                        this.mUnicodeRange3,
                        this.mUnicodeRange4
                      },
                      new LoadableObject[] {
                        this.mVendID,
                        this.mFontSelection,
                        this.mFirstCharIndex,
                        this.mLastCharIndex,
                        this.mTypoAscender,
                        this.mTypoDescender,
                        this.mTypoLineGap,
                        this.mWinAscent,
                        this.mWinDescent
                      }));
    }
    
    /**
     * This class implements the panose description
     */
    static public class OpenTypePanoseDescription extends OpenTypeFontObject
    {
        /**
         * Ten single-byte classification values; their order and count alone define the layout.
         */
        private TTFByteValue mFamilyType = new TTFByteValue(0);
        private TTFByteValue mSerifStyle = new TTFByteValue(0);
        private TTFByteValue mWeight = new TTFByteValue(0);
        private TTFByteValue mProportion = new TTFByteValue(0);
        private TTFByteValue mContrast = new TTFByteValue(0);
        private TTFByteValue mStrokeVariation = new TTFByteValue(0);
        private TTFByteValue mArmStyle = new TTFByteValue(0);
        private TTFByteValue mLetterform = new TTFByteValue(0);
        private TTFByteValue mMidline = new TTFByteValue(0);
        private TTFByteValue mXHeight = new TTFByteValue(0);

        /**
         * This method provides the stream format of the panose description
         * 
         * @return
         *      The stream format of the panose description
         */
        protected LoadableObject[] doGetStreamFormat()
        {
            // Exactly ten bytes in this order. The whole description sits between mFamilyClass and
            // mUnicodeRange1 in the OS/2 stream.
            return new LoadableObject[] { 
                    this.mFamilyType,
                    this.mSerifStyle,
                    this.mWeight,
                    this.mProportion,
                    this.mContrast,
                    this.mStrokeVariation,
                    this.mArmStyle,
                    this.mLetterform,
                    this.mMidline,
                    this.mXHeight };
        }

        /**
         * This method returns the x-height of the panose description
         * of the os/2 table
         * 
         * @return
         *      The x-height found in the panose description
         */
        public int getXHeight()
        {
            // Returns the tenth panose byte, which is independent of the mXHeight field that
            // version 2 and later add.
            return this.mXHeight.getValue();
        }
    }

    /**
     * This method returns the average character width
     * 
     * @return
     *      The average character width
     */
    public int getAvgCharWidth()
    {
        return this.mAvgCharWidth.getValue();
    }

    /**
     * This method returns the weight class
     * 
     * @return
     *      The weight class
     */
    public int getWeightClass()
    {
        return this.mWeightClass.getValue();
    }

    /**
     * This method returns the width class
     * 
     * @return
     *      The width class
     */
    public int getWidthClass()
    {
        return this.mWidthClass.getValue();
    }

    /**
     * This method returns the FsType
     * 
     * @return
     *      The FsType
     */
    public int getFsType()
    {
        return this.mFsType.getValue();
    }
    
    /**
     * This method sets the FsType
     * 
     * @param fsType
     *      The new FsType
     *      
     * @return
     *      This instance 
     */
    public OpenTypeOS2Table setFsType(int fsType)
    {
        // Returns this so calls can be chained.
        this.mFsType.setValue(fsType);
        
        return this;
    }
    /**
     * This method returns the panose description of the os/2 table
     * 
     * @return
     *      The panose description of the os/2 table
     */
    public OpenTypePanoseDescription getPanoseDescription()
    {
        return this.mPanose;
    }
    
    /**
     * Returns the first char index field as read, with no range check.
     */
    public int getFirstChar()
    {
        return this.mFirstCharIndex.getValue();
    }

    public int getLastChar()
    {
        return this.mLastCharIndex.getValue();
    }

    public int getTypoAscender()
    {
        return this.mTypoAscender.getValue();
    }

    public int getTypoDescender()
    {
        return this.mTypoDescender.getValue();
    }

    public int getTypoLineGap()
    {
        return this.mTypoLineGap.getValue();
    }

    // The cap height is only stored from table version 2 on
    public int getCapHeight()
    {
        // Versions 0 and 1 store no cap height, so 0 here means the field is not present.
        // OpenTypeOS2TableV2 and its subclasses override this.
        return 0;
    }

    public int getWinAscent()
    {
        return this.mWinAscent.getValue();
    }
}
