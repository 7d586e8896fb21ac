package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

/**
 * Version 1 representation of the 'maxp' table
 */
public class OpenTypeMaxpTableV1 extends OpenTypeMaxpTable {

    /** Maximum points in a non composite glyph */
    private TTFUShortValue mMaxPoints = new TTFUShortValue(0);

    /** Maximum contours in a non composite glyph */
    private TTFUShortValue mMaxContours = new TTFUShortValue(0);

    /** Maximum points in a composite glyph */
    private TTFUShortValue mMaxCompositePoints = new TTFUShortValue(0);

    /** Maximum contours in a composite glyph */
    private TTFUShortValue mMaxCompositeContours = new TTFUShortValue(0);

    /**
     * Maximum zones per glyph (1 if neither the fpgm nor the prep table use
     * thetwilight zone (Z0),or two if either table refers to the twilight zone)
     */
    private TTFUShortValue mMaxZones = new TTFUShortValue(0);

    /** Maximum points used in Z0 */
    private TTFUShortValue mMaxTwilightPoints = new TTFUShortValue(0);

    /** Number of Storage Area locations */
    private TTFUShortValue mMaxStorage = new TTFUShortValue(0);

    /** Number of FDEFs */
    private TTFUShortValue mMaxFunctionDefs = new TTFUShortValue(0);

    /** Number of IDEFs */
    private TTFUShortValue mMaxInstructionDefs = new TTFUShortValue(0);

    /** Maximum stack depth across Font Program ('fpgm' table), CVT Program ('prep' table) and all glyph instructions */
    private TTFUShortValue mMaxStackElements = new TTFUShortValue(0);

    /** Maximum byte count for glyph instructions */
    private TTFUShortValue mMaxSizeOfInstructions = new TTFUShortValue(0);

    /** Maximum number of components referenced at 'top level' for any composite glyph */
    private TTFUShortValue mMaxComponentElements = new TTFUShortValue(0);

    /** Maximum levels of recursion; 1 for simple components. */
    private TTFUShortValue mMaxComponentDepth = new TTFUShortValue(0);



    /**
     * Constructor
     */
    public OpenTypeMaxpTableV1() {
        // 0x00010000 is version 1.0 in 16.16 fixed point, which uses the longer field layout
        // below.
        super(new TTFLongValue(0x00010000));
    }


    /**
     * @see OpenTypeTableVersioned#doGetStreamFormat()
     */
    @Override
    protected LoadableObject[] doGetStreamFormat() {
        // The thirteen limits follow the glyph count in exactly this order. Each is an unsigned
        // 16-bit value, so version 1.0 adds 26 bytes to the 6 bytes of version and glyph count, 32
        // in all. Reordering the array shifts where every field is read and written.
        return joinObjectArrays(
                super.doGetStreamFormat(),
                new LoadableObject[] {
                        mMaxPoints,
                        mMaxContours,
                        mMaxCompositePoints,
                        mMaxCompositeContours,
                        mMaxZones,
                        mMaxTwilightPoints,
                        mMaxStorage,
                        mMaxFunctionDefs,
                        mMaxInstructionDefs,
                        mMaxStackElements,
                        mMaxSizeOfInstructions,
                        mMaxComponentElements,
                        mMaxComponentDepth });
    }

}
