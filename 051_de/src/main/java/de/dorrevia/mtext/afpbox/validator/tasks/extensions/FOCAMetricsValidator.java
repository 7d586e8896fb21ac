package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.foca.sf.FontControl;
import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.afpbox.foca.sf.FontPatternsMap;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Performs standalone checks (i.e. not depending on context) on FOCA metrics (FNO, FNI, FNM)
 *
 * @see FontOrientation
 * @see FontIndex
 * @see FontPatternsMap
 */
class FOCAMetricsValidator
{
    // attributes:
    private AFPValidationContext mContext;

    /**
     * Constructor.
     *
     * @param context Validation context.
     */
    FOCAMetricsValidator(AFPValidationContext context)
    {
        mContext = context;
    }

    /**
     * Checks all FNO vs. FNI repeating groups.
     *
     * @param fno          FNO to check.
     * @param fnis         Correspondent FNIs to check.
     * @param contextNode  The node where errors shall be logged.
     */
    void checkFontIndexes(FontOrientation fno, List<FontIndex> fnis, AFPNode contextNode)
    {
        // Precondition: the i-th FNI belongs to the i-th FNO repeating group, so both lists have
        // the same length. This is only enforced when assertions are enabled.
        assert fnis.size() == fno.mRepeatingGroups.size();
        for (int i = 0; i < fnis.size(); i++)
        {
            FontOrientation.FNORepeatingGroup fnoRepeatingGroup = fno.mRepeatingGroups.get(i);
            FontIndex fni = fnis.get(i);
            // Every repeating group of the i-th FNI is checked against the same i-th FNO repeating
            // group.
            for (FontIndex.FNIRepeatingGroup fniRepeatingGroup : fni.mRepeatingGroups)
            {
                checkFontIndex(fnoRepeatingGroup, fniRepeatingGroup, contextNode);
            }
        }
    }

    /**
     * Checks a FNO vs. FNI repeating group.
     *
     * @param fno          Repeating group of FNO to check.
     * @param fni          Corresponding repeating group of FNI to check.
     * @param contextNode  The node where errors shall be logged.
     */
    private void checkFontIndex(FontOrientation.FNORepeatingGroup fno,
                                FontIndex.FNIRepeatingGroup fni,
                                AFPNode contextNode)
    {
        // All three checks always run and each logs its own errors, so one FNI repeating group can
        // produce several errors.
        checkASpace(fno, fni, contextNode);
        checkCharacterIncrement(fno, fni, contextNode);
        checkBaselineOffset(fno, fni, contextNode);
    }

     /**
     * Checks the A space defined in a FNI repeating group against the (possibly uniform) minimum A space defined in
     * the corresponding FNO repeating group.
     *
      * @param fno          Repeating group of FNO to check.
     * @param fni          Corresponding repeating group of FNI to check.
     * @param contextNode  The node where errors shall be logged.
     */
    private void checkASpace(FontOrientation.FNORepeatingGroup fno,
                             FontIndex.FNIRepeatingGroup fni,
                             AFPNode contextNode)
    {
        // With the uniform flag set, two rules apply: the FNO minimum must be non-negative, and
        // the FNI value must equal it. A negative uniform minimum that the FNI matches still logs
        // one error.
        if (FontOrientation.FNOOrientationControlFlags.isUniformASpace(fno.mOrientationControlFlags))
        {
            // If uniform, minimum value must be non-negative

            if (fno.mMinASpace < 0)
            {
                mContext.logError(contextNode, "The minimum A space '%d' defined in FNO cannot be negative when the uniform flag is set",
                        fno.mMinASpace);
            }

            // If uniform, FNI value must be the same as FNO one

            if (fno.mMinASpace != fni.mASpace)
            {
                mContext.logError(contextNode, "The uniform A space flag is set but the A space '%d' defined in FNI (GID = '%s') "
                                + "differs from the minimum A space '%d' defined in FNO",
                        fni.mASpace,
                        fni.mCharacterGID,
                        fno.mMinASpace);
            }
        }
        else
        {
            // If not uniform, FNI value must be not less than FNO minimum

            if (fni.mASpace < fno.mMinASpace)
            {
                // Equal values pass. With FNO min -2, an A space of -2 or -1 passes and -3 is
                // reported.
                mContext.logError(contextNode, "The A space '%d' defined in FNI (GID = '%s') is less than the min A space '%d' defined in FNO",
                        fni.mASpace,
                        fni.mCharacterGID,
                        fno.mMinASpace);
            }
        }
    }

    /**
     * Checks the character increment defined in a FNI repeating group against the (possibly uniform) maximum
     * character increment defined in the corresponding FNO repeating group.
     *
     * @param fno          Repeating group of FNO to check.
     * @param fni          Corresponding repeating group of FNI to check.
     * @param contextNode  The node where errors shall be logged.
     */
    private void checkCharacterIncrement(FontOrientation.FNORepeatingGroup fno,
                                         FontIndex.FNIRepeatingGroup fni,
                                         AFPNode contextNode)
    {
        // Check presence or lack of uniform flag

        if (FontOrientation.FNOOrientationControlFlags.isUniformCharacterIncrement(fno.mOrientationControlFlags))
        {
            // If uniform, FNI value must be equal to FNO maximum

            if (fno.mMaxCharacterIncrement != fni.mCharacterIncrement)
            {
                // Under the uniform flag, equality is required, so a value below the maximum is
                // also an error. With max 100, an increment of 90 is reported.
                mContext.logError(contextNode, "The uniform character increment flag is set but the character increment '%d' defined in FNI "
                                + "(GID = '%s') differs from the maximum character increment '%d' defined in FNO",
                        fni.mCharacterIncrement,
                        fni.mCharacterGID,
                        fno.mMaxCharacterIncrement);
            }
        }
        else
        {
            // If not uniform, FNI value must not be greater than the FNO maximum

            if (fni.mCharacterIncrement > fno.mMaxCharacterIncrement)
            {
                // Equal to the maximum passes. With max 100, 100 passes and 101 is reported.
                mContext.logError(contextNode, "The character increment '%d' defined in FNI (GID = '%s') is greater than the max character "
                                + "increment '%d' defined in FNO",
                        fni.mCharacterIncrement,
                        fni.mCharacterGID,
                        fno.mMaxCharacterIncrement);
            }
        }

        // The sum of A space, B space and C space shall be equal to character increment

        if (fni.mASpace + fni.mBSpace + fni.mCSpace != fni.mCharacterIncrement)
        {
            // This rule runs regardless of the uniform flag. For example, A 10 + B 80 + C 10 = 100
            // must equal an increment of 100. A negative A space counts into the sum as well.
            mContext.logError(contextNode, "The sum of A space '%d', B space '%d' and C space '%d' does not match the character increment '%d' "
                            + "in FNI (GID = '%s')",
                    fni.mASpace,
                    fni.mBSpace,
                    fni.mCSpace,
                    fni.mCharacterIncrement,
                    fni.mCharacterGID);
        }
    }

    /**
     * Checks the baseline offset defined in a FNI repeating group against the (possibly uniform) maximum baseline
     * offset defined in the corresponding FNO repeating group.
     *
     * @param fno          Repeating group of FNO to check.
     * @param fni          Corresponding repeating group of FNI to check.
     * @param contextNode  The node where errors shall be logged.
     */
    private void checkBaselineOffset(FontOrientation.FNORepeatingGroup fno,
                                     FontIndex.FNIRepeatingGroup fni,
                                     AFPNode contextNode)
    {
        // Check presence or lack of uniform flag

        if (FontOrientation.FNOOrientationControlFlags.isUniformBaselineOffset(fno.mOrientationControlFlags))
        {
            // If uniform, FNI value must be equal to FNO maximum

            if (fno.mMaxBaselineOffset != fni.mBaselineOffset)
            {
                // Under the uniform flag, any difference is an error, including an offset below
                // the maximum.
                mContext.logError(contextNode, "The uniform baseline offset flag is set but the baseline offset '%d' defined in FNI "
                                + "(GID = '%s') differs from the maximum baseline offset '%d' defined in FNO",
                        fni.mBaselineOffset,
                        fni.mCharacterGID,
                        fno.mMaxBaselineOffset);
            }
        }
        else
        {
            // If not uniform, FNI value must not be greater than the FNO maximum

            if (fni.mBaselineOffset > fno.mMaxBaselineOffset)
            {
                // Equal to the maximum passes, only strictly greater values are reported.
                mContext.logError(contextNode, "The baseline offset '%d' defined in FNI (GID = '%s') is greater than the max baseline "
                                + "offset '%d' defined in FNO",
                        fni.mBaselineOffset,
                        fni.mCharacterGID,
                        fno.mMaxBaselineOffset);
            }
        }
    }

    /**
     * Checks the repeating groups of a FNM.
     *
     * @param fnm          FNM to check, may be null.
     * @param contextNode  The node where errors shall be logged.
     */
    void checkFontPatternsMap(FontPatternsMap fnm, AFPNode contextNode)
    {
        // Check vs. FNC

        if (fnm != null)
        {
            // The limits come from the FNC attached to this FNM, not from a separately passed FNC.
            FontControl fnc = fnm.mFontControl;
            for (FontPatternsMap.FNMRepeatingGroup group : fnm.mRepeatingGroups)
            {
                // A box equal to the FNC maximum passes. The message does not say which repeating
                // group failed.
                if (group.mCharacterBoxWidth > fnc.mMaxCharacterBoxWidth)
                {
                    mContext.logError(contextNode, "The character box width '%s' defined in FNM is larger than max character box width '%s' defined in FNC",
                            group.mCharacterBoxWidth,
                            fnc.mMaxCharacterBoxWidth);
                }

                if (group.mCharacterBoxHeight > fnc.mMaxCharacterBoxHeight)
                {
                    mContext.logError(contextNode, "The character box height '%s' defined in FNM is larger than max character box height '%s' defined in FNC",
                            group.mCharacterBoxHeight,
                            fnc.mMaxCharacterBoxHeight);
                }
            }

            // The overlap and usage check runs only for a non-null FNM, after the box size checks.
            checkPatternsNotOverlap(fnm, contextNode);
        }
    }

    /**
     * Checks that patterns do not overlap in memory.
     *
     * @param fnm          FNM to check.
     * @param contextNode  The node where warnings shall be logged.
     */
    private void checkPatternsNotOverlap(FontPatternsMap fnm, AFPNode contextNode)
    {
        // Starting at offset 0 and length 0 means the first group can never be reported as
        // overlapping, since 0 + 0 is not greater than a non-negative offset.
        int lastOffset = 0;
        int lastLength = 0;

        PriorityQueue<FontPatternsMap.FNMRepeatingGroup> sorted = new PriorityQueue<>(Comparator.comparingInt(g -> g.mPatternDataOffset));
        sorted.addAll(fnm.mRepeatingGroups);
        for (FontPatternsMap.FNMRepeatingGroup group = sorted.poll(); group != null; group = sorted.poll())
        {
            // The box width and height fields are one less than the pixel count. Rows are padded
            // to whole bytes: width field 9 gives 10 pixels, (10 + 7) >>> 3 = 2 bytes per row, and
            // height field 15 gives 16 rows, so 32 bytes.
            int width = group.mCharacterBoxWidth + 1;
            int height = group.mCharacterBoxHeight + 1;
            int scanlineStride = (width + 7) >>> 3;
            int currentLength = scanlineStride * height;
            // The stored offset is in alignment units. For example, offset 4 with alignment size 8
            // starts at byte 32.
            int currentOffset = group.mPatternDataOffset * fnm.mFontControl.mPatternDataAlignment.mAlignmentSize;

            // Overlapping patterns are only reported as warnings;
            // identical offset and length (a shared pattern) is allowed

            if (lastOffset + lastLength > currentOffset &&
                    !(currentOffset == lastOffset && currentLength == lastLength))
            {
                mContext.logWarning(contextNode, "Font patterns overlap");
            }

            // Compares the pattern's end byte with the raster pattern data count. An end exactly
            // equal to the count passes.
            if (currentOffset + currentLength > fnm.mFontControl.mRasterPatternDataCount)
            {
                mContext.logWarning(contextNode, "Font pattern out of bounds");
            }

            // Only the group just processed is compared against the next one.
            lastLength = currentLength;
            lastOffset = currentOffset;
        }

        int size = fnm.mFontControl.mRasterPatternDataCount;
        // "used" is the end of the last group processed. With no repeating groups it is 0, so the
        // warning appears whenever the count is positive.
        int used = lastOffset + lastLength;
        if (used < size)
        {
            mContext.logWarning(contextNode, "Pattern data is not fully used");
        }
    }
}
