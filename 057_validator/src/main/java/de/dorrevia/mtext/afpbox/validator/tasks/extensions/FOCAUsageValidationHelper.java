/*
 * Checks that text drawn by an object selects mapped coded fonts and that every printed glyph
 * character has metrics for the selected rotation. The constructor asks a
 * FOCAUsageMappingCollector for one or more maps from local ID to font, and wraps each map in a
 * SimpleFOCAUsageHelper. Every public call is passed on to all of these helpers, so each mapping
 * is checked on its own and the same problem may be logged once per map. Each helper keeps the
 * currently selected font as state, so font selections and text must be reported in stream order.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

//TODO character common properties via CPI?
//TODO Inline variable rotation
class FOCAUsageValidationHelper {
    private final AFPValidationContext mContext;
    private final AFPObjectNode mObject;
    private final List<SimpleFOCAUsageHelper> mSimpleFOCAUsageHelpers;

    public FOCAUsageValidationHelper(AFPValidationContext context,
                                     AFPObjectNode object,
                                     FOCAUsageMappingCollector focaUsageMappingCollector) throws IOException {
        mContext = context;
        mObject = object;

        // Builds one helper per map returned by the collector; the PTOCA collector always returns
        // exactly one map.
        mSimpleFOCAUsageHelpers = focaUsageMappingCollector
                .collect(object, context)
                .stream()
                .map(codedFonts -> new SimpleFOCAUsageHelper(codedFonts))
                .collect(Collectors.toList());
    }

    /**
     * Stores each helper's current font as its default; onSetCodedFont(null) later restores that
     * font, and saving before any font is selected stores null.
     */
    public void saveDefaults() {
        for (SimpleFOCAUsageHelper simpleFOCAUsageHelper : mSimpleFOCAUsageHelpers) {
            simpleFOCAUsageHelper.saveDefaults();
        }
    }

    public void onSetCodedFont(Integer lid) {
        for (SimpleFOCAUsageHelper simpleFOCAUsageHelper : mSimpleFOCAUsageHelpers) {
            simpleFOCAUsageHelper.onSetCodedFont(lid);
        }
    }

    public void onPrintText(byte[] text) throws AFPException {
        for (SimpleFOCAUsageHelper simpleFOCAUsageHelper : mSimpleFOCAUsageHelpers) {
            simpleFOCAUsageHelper.onPrintText(text);
        }
    }

    /**
     * Holds the selection state for one local ID mapping: the current font, the saved default, and
     * whether an unmapped ID was seen.
     */
    private class SimpleFOCAUsageHelper {
        private final Map<Integer, AFPPaintFontMapValue> mCodedFonts;
        private AFPPaintFontMapValue mCurrentMappedFont;
        /**
         * This flag is never cleared once set, so after one unmapped ID any later text with no
         * font is passed over silently instead of logging a second error.
         */
        private boolean mCorruptedMapping = false;
        private AFPPaintFontMapValue mMappedFontDefault;

        public SimpleFOCAUsageHelper(Map<Integer, AFPPaintFontMapValue> codedFonts) {
            mCodedFonts = codedFonts;
        }

        public void saveDefaults() {
            mMappedFontDefault = mCurrentMappedFont;
        }

        /**
         * A null ID means "back to default"; a known ID selects its mapped font; an unknown ID
         * logs an error and leaves no font selected.
         */
        public void onSetCodedFont(Integer lid) {
            if (lid == null) {
                mCurrentMappedFont = mMappedFontDefault;
            } else if (mCodedFonts.containsKey(lid)) {
                mCurrentMappedFont = mCodedFonts.get(lid);
            } else {
                mContext.logError(mObject, "Coded font not mapped, local ID = '%d'", lid);
                mCorruptedMapping = true;
                mCurrentMappedFont = null;
            }
        }

        public void onPrintText(byte[] text) throws AFPException {
            // Text with no selected font cannot be checked, so it is skipped; an error is logged
            // only if no unmapped-ID error already explains it.
            if (mCurrentMappedFont == null) {
                if (!mCorruptedMapping) {
                    mContext.logError(mObject, "Text command before a font is set");
                }
                return;
            }

            //TODO FontMap chained code pages
            //TODO SBCS/DBCS
            //TODO handling of character attributes
            AFPPaintCodedFont.AFPPaintCodedFontSection section = mCurrentMappedFont.mCodedFont.mSections.get(0);
            // Only the first section of the coded font is consulted, and its code page turns the
            // text bytes into character GIDs.
            String[] characterGIDs = fromCodePageToCharacterGIDs(text, section.mCodePage);

            // Metrics are fetched for the rotation stored with the mapped font, so a character
            // present only in other rotations still counts as missing.
            AFPPaintFontMetrics fontMetrics = section.mFont.needMetrics(mCurrentMappedFont.mCharacterRotation);
            for (String characterGID : characterGIDs) {
                int characterUseFlags = section.mCodePage.getRepeatingGroupByCharacterGID(characterGID).mCharacterUseFlags;
                // Only characters whose use flags have bit 0x40 clear are checked for metrics; for
                // example, flags 0x00 are checked, while flags 0x40 and 0x41 are skipped.
                boolean characterGlyphType = (characterUseFlags & 0x40) == 0;
                if (characterGlyphType) {
                    AFPPaintFontMetrics.AFPPaintCharacterMetrics characterMetrics = fontMetrics.mCharacters.get(characterGID);
                    // Logs once per occurrence, so a character repeated in the text is reported
                    // each time it appears.
                    if (characterMetrics == null) {
                        mContext.logError(mObject, "Missing character metrics for character GID = '%s', character rotation = '%s'", characterGID, mCurrentMappedFont.mCharacterRotation);
                    }
                }
            }
        }

        /**
         * Decodes the bytes with the code page's codec, then looks up each code point. When the
         * group returned has a different code point, an error is logged but that group's GID is
         * still used, so the result has one entry per code point.
         */
        private String[] fromCodePageToCharacterGIDs(byte[] data, AFPCodePage codePage) throws AFPException {
            int[] codePoints = codePage.getCodePointCodec().decodeCodePoints(data);
            String[] characterGIDs = new String[codePoints.length];
            for (int i = 0; i < codePoints.length; i++) {
                int codePoint = codePoints[i];
                CodePageIndex.CPIRepeatingGroup repeatingGroup = codePage.getRepeatingGroupByCharacterCodePoint(codePoint);
                if (repeatingGroup.mCharacterCodePoint != codePoint) {
                    mContext.logError(mObject, "Character with code point = '%s' is not mapped in code page", codePoint);
                }
                characterGIDs[i] = repeatingGroup.mCharacterGID;
            }

            return characterGIDs;
        }
    }
}
