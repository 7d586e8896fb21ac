/*
 * Checks the text of an object against the coded fonts in effect for it. The constructor asks a
 * mapping collector for one font map per usage of the object and wraps each map in a
 * SimpleFOCAUsageHelper. Every public method forwards the same event to all wrappers, so one text
 * stream is checked once per usage context. Callers select fonts with onSetCodedFont before
 * onPrintText, and saveDefaults records the current font so that a later null local ID restores
 * it. Errors are logged against the object.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.codepage.AFPCodePage;
import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.afpbox.paint.foca.codedfont.AFPPaintCodedFont;
import de.dorrevia.mtext.afpbox.paint.foca.metrics.AFPPaintFontMetrics;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Checks FOCA usage.
 * Shall be reused for both text and GOCA texts and hence
 * keeps many maps of mapped FOCA fonts. At any given point,
 * one of the stored fonts is considered having corresponding
 * mapping with currently processed text.
 */
class FOCAUsageValidationHelper
{
    // attributes:
    private final AFPValidationContext mContext;
    private final AFPObjectNode mObject;
    /**
     * One wrapper per collected map; if the collector returns no maps, every forwarding method
     * below does nothing.
     */
    private final List<SimpleFOCAUsageHelper> mSimpleFOCAUsageHelpers;

    /**
     * Constructor.
     *
     * @param context                   Validation context.
     * @param object                    The object whose text is checked.
     * @param focaUsageMappingCollector Collector of the font mappings in effect for the object.
     * @throws IOException if an I/O error occurs.
     *
     */
    public FOCAUsageValidationHelper(AFPValidationContext context,
                                     AFPObjectNode object,
                                     FOCAUsageMappingCollector focaUsageMappingCollector)
            throws IOException
    {
        mContext = context;
        mObject = object;

        Collection<Map<Integer, AFPPaintFontMapValue>> mappings =
                focaUsageMappingCollector.collect(object, context);
        mSimpleFOCAUsageHelpers = mappings.stream()
                .map(codedFonts -> new FOCAUsageValidationHelper.SimpleFOCAUsageHelper(codedFonts))
                .collect(Collectors.toList());
    }

    public void saveDefaults()
    {
        for (SimpleFOCAUsageHelper simpleFOCAUsageHelper : mSimpleFOCAUsageHelpers)
        {
            simpleFOCAUsageHelper.saveDefaults();
        }
    }

    public void onSetCodedFont(Integer lid)
    {
        for (SimpleFOCAUsageHelper simpleFOCAUsageHelper : mSimpleFOCAUsageHelpers)
        {
            simpleFOCAUsageHelper.onSetCodedFont(lid);
        }
    }

    public void onPrintText(byte[] text) throws AFPException
    {
        for (SimpleFOCAUsageHelper simpleFOCAUsageHelper : mSimpleFOCAUsageHelpers)
        {
            simpleFOCAUsageHelper.onPrintText(text);
        }
    }

    /**
     * Holds the font-selection state for a single font map. It turns each printed byte string into
     * character GIDs through the active font's code page and checks that metrics exist for each
     * character that prints.
     */
    private class SimpleFOCAUsageHelper
    {
        // attributes:
        private final Map<Integer, AFPPaintFontMapValue> mCodedFonts;
        private AFPPaintFontMapValue mCurrentMappedFont;
        /**
         * Set once an unmapped local ID is seen and never reset; from then on a missing font no
         * longer logs "Text command before a font is set".
         */
        private boolean mCorruptedMapping = false;
        private AFPPaintFontMapValue mMappedFontDefault;

        public SimpleFOCAUsageHelper(Map<Integer, AFPPaintFontMapValue> codedFonts)
        {
            mCodedFonts = codedFonts;
        }

        public void saveDefaults()
        {
            mMappedFontDefault = mCurrentMappedFont;
        }

        public void onSetCodedFont(Integer lid)
        {
            if (lid == null)
            {
                // A null local ID restores the saved default, which is null if saveDefaults ran
                // before any font was set or was never called.
                mCurrentMappedFont = mMappedFontDefault;
            }
            else if (mCodedFonts.containsKey(lid))
            {
                mCurrentMappedFont = mCodedFonts.get(lid);
            }
            else
            {
                // Clearing the current font makes the following text be skipped without further
                // errors, because the corrupted flag suppresses them.
                mContext.logError(mObject, "Coded font not mapped, local ID = '%d'", lid);
                mCorruptedMapping = true;
                mCurrentMappedFont = null;
            }
        }

        public void onPrintText(byte[] text) throws AFPException
        {
            // With no current font the text is not checked; an error is logged only if no unmapped
            // local ID has been seen before.
            if (mCurrentMappedFont == null)
            {
                if (!mCorruptedMapping)
                {
                    mContext.logError(mObject, "Text command before a font is set");
                }
                return;
            }

            // Validate character set(s)

            // Only the code page of the first section is checked

            AFPPaintCodedFont.AFPPaintCodedFontSection section = mCurrentMappedFont.mCodedFont.mSections.get(0);
            String[] characterGIDs = fromCodePageToCharacterGIDs(text, section.mCodePage);

            // Metrics are taken for the character rotation of the current mapping, so the same
            // font can lack metrics in one rotation and not another.
            AFPPaintFontMetrics fontMetrics = section.mFont.needMetrics(mCurrentMappedFont.mCharacterRotation);
            for (String characterGID : characterGIDs)
            {
                // The character use flags come from the code page entry for this GID; characters
                // flagged "does not print" (0x40) skip the metrics check.
                int characterUseFlags = section.mCodePage.getRepeatingGroupByCharacterGID(characterGID)
                        .mCharacterUseFlags;

                // Character that has 'Does not print' flag (0x40) does not require character metrics

                if ((characterUseFlags & 0x40) == 0)
                {
                    AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = fontMetrics.mCharacters.get(characterGID);
                    // Each occurrence is reported, so a string that repeats a character with no
                    // metrics logs once per repeat.
                    if (characterMetrics == null)
                    {
                        mContext.logError(mObject, "Missing character metrics for character GID = '%s', character rotation = '%s'",
                                characterGID,
                                mCurrentMappedFont.mCharacterRotation);
                    }
                }
            }
        }

        /**
         * Decodes the bytes into code points with the code page's codec, then maps each code point
         * to its character GID, giving one entry per code point in input order.
         */
        private String[] fromCodePageToCharacterGIDs(byte[] data, AFPCodePage codePage)
                throws AFPException
        {
            int[] codePoints = codePage.getCodePointCodec().decodeCodePoints(data);

            String[] characterGIDs = new String[codePoints.length];
            for (int i = 0; i < codePoints.length; i++)
            {
                int codePoint = codePoints[i];
                CodePageIndex.CPIRepeatingGroup repeatingGroup =
                        codePage.getRepeatingGroupByCharacterCodePoint(codePoint);
                // When the looked-up entry has a different code point, an error is logged and the
                // loop goes on, so the array still has one GID per code point.
                if (repeatingGroup.mCharacterCodePoint != codePoint)
                {
                    mContext.logError(mObject, "Character with code point = '%s' is not mapped in code page", codePoint);
                }
                characterGIDs[i] = repeatingGroup.mCharacterGID;
            }

            return characterGIDs;
        }
    }
}
