package org.apache.fop.afp.fonts.tools;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the settings of an AFP font that the program makes from another font.
 */
public final class AFPFont {

    private AFPFont() {
    }

    /** The units of the font's metrics. */
    public enum MetricsUnitType {
        /** relative metrics (units per em) */
        RELATIVE,
        /** fixed metrics (at a given resolution) */
        FIXED
    }
}
