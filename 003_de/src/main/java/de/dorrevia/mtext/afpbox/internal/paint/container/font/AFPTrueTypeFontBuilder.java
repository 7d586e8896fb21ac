/*
 * Converts a parsed TrueType font into an AFPPaintFont made of a FontDescriptor, glyph data and a
 * metrics map. The descriptor is filled in three passes over the same object: header defaults and
 * italic style first, then names from the naming table, then weight and width from the OS/2 table.
 * Each later pass overwrites fields that an earlier pass set. Glyph data and metrics come from
 * separate helpers that receive the same TrueTypeFont.
 */
package de.dorrevia.mtext.afpbox.internal.paint.container.font;

import org.apache.fontbox.ttf.HeaderTable;
import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.OS2WindowsMetricsTable;
import org.apache.fontbox.ttf.TrueTypeFont;
import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.foca.sf.FontDescriptor;
import de.dorrevia.mtext.afpbox.paint.container.font.TrueTypeGlyphData;
import de.dorrevia.mtext.afpbox.paint.foca.font.AFPPaintFont;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;

import java.io.IOException;

public final class AFPTrueTypeFontBuilder {

    //------------------------------------------------------------------------------------------------------------------
    private static final int MAC_FLAG_ITALIC = 2;

    //------------------------------------------------------------------------------------------------------------------
    private final TrueTypeFont mTrueTypeFont;

    //------------------------------------------------------------------------------------------------------------------
    public AFPTrueTypeFontBuilder(TrueTypeFont trueTypeFont) {
        this.mTrueTypeFont = trueTypeFont;
    }
    
    //------------------------------------------------------------------------------------------------------------------
    public AFPPaintFont toAFPPaintFont() throws IOException {

        final var fontDescriptor = makeFontDescriptor();

        final var fontGlyphData = new TrueTypeGlyphData(mTrueTypeFont);

        final var fontMetricsBuilder = new AFPTrueTypeFontMetricsBuilder(mTrueTypeFont);
        final var fontMetricsMap = fontMetricsBuilder.toPaintFontMetricsMap();

        return new AFPPaintFont(fontDescriptor, fontGlyphData, fontMetricsMap);
    }

    //------------------------------------------------------------------------------------------------------------------
    private FontDescriptor makeFontDescriptor() throws IOException {
        
        final var fontDescriptor = new FontDescriptor();

        // Order matters: the header pass resets the names, weight and width, so running it after
        // the others would erase their values.
        applyHeaderToFontDescriptor(fontDescriptor);
        applyNamingToFontDescriptor(fontDescriptor);
        applyOS2WindowsToFontDescriptor(fontDescriptor);

        return fontDescriptor;
    }

    //------------------------------------------------------------------------------------------------------------------
    private void applyHeaderToFontDescriptor(FontDescriptor fontDescriptor) throws IOException {
        final HeaderTable header = mTrueTypeFont.getHeader();
        final int macStyle = header.getMacStyle();

        // Starts from a known state: the name fields stay null if the naming table lacks them,
        // weight MEDIUM is the fallback when there is no OS/2 table, and every size stays null.
        fontDescriptor.mTypefaceDescription = null;
        fontDescriptor.mWeightClass = FontDescriptorSpecificationTriplet.FontWeightClass.MEDIUM;
        fontDescriptor.mWidthClass = null;
        fontDescriptor.mMaxVerticalSize = null;
        fontDescriptor.mNominalVerticalSize = null;
        fontDescriptor.mMinVerticalSize = null;
        fontDescriptor.mMaxHorizontalSize = null;
        fontDescriptor.mNominalHorizontalSize = null;
        fontDescriptor.mMinHorizontalSize = null;
        fontDescriptor.mISOFontTypeDesignClassification = 0;
        // 32768 is the italic design flag
        fontDescriptor.mDesignFlags = (macStyle & MAC_FLAG_ITALIC) != 0
            ? 32768
            : 0;
        // The graphic character set ID is the CCSID that AFPCharsets gives for UTF-16BE.
        fontDescriptor.mGCSGID = AFPCharsets.charsetToCCSID(AFPCharsets.UTF_16_BE);
        fontDescriptor.mFGID = 0;
        fontDescriptor.mFamilyName = null;
        fontDescriptor.mTypefaceName = null;
    }

    //------------------------------------------------------------------------------------------------------------------
    private void applyNamingToFontDescriptor(FontDescriptor fontDescriptor) throws IOException {
        // When several records share a name ID, such as one per platform or language, the last one
        // iterated wins; any other ID leaves the fields unchanged.
        for (final NameRecord nameRecord : mTrueTypeFont.getNaming().getNameRecords()) {
            final int nameID = nameRecord.getNameId();
            final String str = nameRecord.getString();
            switch (nameID) {
            case 1: // family name
                fontDescriptor.mFamilyName = str;
                break;
            case 4: // full font name
                fontDescriptor.mTypefaceDescription = str;
                break;
            case 6: // PostScript name
                fontDescriptor.mTypefaceName = str;
                break;
            default:
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    private void applyOS2WindowsToFontDescriptor(FontDescriptor fontDescriptor) throws IOException {
        final OS2WindowsMetricsTable os2Windows = mTrueTypeFont.getOS2Windows();

        // Without an OS/2 table the weight stays MEDIUM and the width stays null.
        if (os2Windows != null) {
            // Maps the OS/2 weight class to a code from 1 to 9 by dividing by 100 and rounding:
            // 400 gives 4, 650 gives 6.5 rounded up to 7, 1000 gives 10 clamped to 9, and 0 is
            // clamped up to 1.
            final int weightClassCode = Math.max(1, Math.min(9, Math.round(os2Windows.getWeightClass() / 100.0f)));
            fontDescriptor.mWeightClass = FontDescriptorSpecificationTriplet.FontWeightClass.fromCode(weightClassCode);
            // The width class is passed to fromCode as read, with no clamping.
            final int widthClassCode = os2Windows.getWidthClass();
            fontDescriptor.mWidthClass = FontDescriptorSpecificationTriplet.FontWidthClass.fromCode(widthClassCode);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
}
