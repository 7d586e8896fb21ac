package de.dorrevia.mtext.workbench.common.syntax;

/**
 * The valid poly types for poly point hotspot definitions.
 */
public enum PolyPointType {
    /** for every first polygon (sda) */
    POLYGON_START {
        /**
         * Returns the .SDA tag.
         */
        @Override
        public String toMTextString() {
            return ".SDA";
        }
    },

    /** for every first polyline (sln) */
    POLYLINE_START {
        /**
         * Returns the .SLN tag.
         */
        @Override
        public String toMTextString() {
            return ".SLN";
        }
    },

    /** for every further sda or sln */
    POLY_NEXT {
        /**
         * Returns the .DTV tag.
         */
        @Override
        public String toMTextString() {
            return ".DTV";
        }
    };

    /**
     * Each constant returns its own fixed tag, including the leading dot. POLY_NEXT's .DTV follows
     * a starting .SDA or .SLN.
     */
    public abstract String toMTextString();

}
