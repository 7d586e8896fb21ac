package org.apache.fop.afp.fonts.tools;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the settings of the character patterns of an AFP font that the program makes from another font.
 */
public final class FontPatterns {

    private FontPatterns() {
    }

    /** The resolution of raster patterns. */
    public enum ResolutionUnit {
        /** outline patterns, no raster resolution */
        NONE,
        /** 240 pels per inch */
        PPI_240,
        /** 300 pels per inch */
        PPI_300
    }

    /** The kind of patterns. */
    public enum Technology {
        /** raster (bit matrix) patterns */
        MATRIX,
        /** outline patterns from a Type 1 font file */
        PFB
    }
}
