/*
 * Holds the settings for drawing a page layout image: whether regions and guidelines are printed,
 * the label font name, the colors for region lines, labels, label background and guidelines, and
 * the unit used for labels. Values are fixed at construction, and createDefault supplies a
 * complete preset.
 */
package de.dorrevia.mtext.tonic.pli;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue.Unit;

public class PageLayoutImageConfiguration {

    private final boolean mPrintRegions;

    private final boolean mPrintGuidelines;

    private final String mFontName;

    private final Color mRegionLineColor;

    private final Color mRegionLabelColor;

    private final Color mRegionLabelBackground;

    private final Color mGuideLineColor;

    private final Unit mLabelUnit;

    /**
     * Preset with both print flags on, the font name SANS and centimeter labels; the region line
     * color and the label background use the same color value.
     */
    public static PageLayoutImageConfiguration createDefault() {
        return new PageLayoutImageConfiguration(true, true, "SANS", Color.fromRGBA(3, 129, 255, 255), Color.fromRGBA(240, 240, 240, 255),
            Color.fromRGBA(3, 129, 255, 255), Color.fromRGBA(250, 128, 32, 255), Unit.CM);
    }

    public PageLayoutImageConfiguration(boolean printRegions, boolean printGuidelines, String fontName, Color regionLineColor, Color regionLabelColor,
        Color regionLabelBackground, Color guideLineColor, Unit labelUnit) {
        this.mPrintRegions = printRegions;
        this.mPrintGuidelines = printGuidelines;
        this.mFontName = fontName;
        this.mRegionLineColor = regionLineColor;
        this.mRegionLabelColor = regionLabelColor;
        this.mRegionLabelBackground = regionLabelBackground;
        this.mGuideLineColor = guideLineColor;
        // A null unit falls back to centimeters, matching the default preset, so getLabelUnit
        // never returns null. The other arguments, including the colors and font, are stored as
        // given, null or not.
        this.mLabelUnit = labelUnit == null ? Unit.CM : labelUnit;
    }

    public boolean isPrintRegions() {
        return mPrintRegions;
    }

    public boolean isPrintGuidelines() {
        return mPrintGuidelines;
    }

    public String getFontName() {
        return mFontName;
    }

    public Color getRegionLineColor() {
        return mRegionLineColor;
    }

    public Color getRegionLabelColor() {
        return mRegionLabelColor;
    }

    public Color getRegionLabelBackground() {
        return mRegionLabelBackground;
    }

    public Color getGuideLineColor() {
        return mGuideLineColor;
    }

    public Unit getLabelUnit() {
        return mLabelUnit;
    }

}
