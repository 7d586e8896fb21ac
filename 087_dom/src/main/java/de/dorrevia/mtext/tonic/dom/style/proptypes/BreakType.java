/*
 * Kinds of break, each with an importance rank: NONE 0, COLUMN 1, PAGE 2, PAGE_FORCED 3,
 * PAGE_FRONT 4, PAGE_BACK 5. The rank follows these numbers, not declaration order. isPageBreak is
 * true only for PAGE and PAGE_FORCED, not for PAGE_FRONT or PAGE_BACK.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public enum BreakType {
    NONE {
        public int importance() {
            return 0;
        }
    },

    PAGE {
        public int importance() {
            return 2;
        }
    },

    PAGE_FORCED {
        public int importance() {
            return 3;
        }
    },

    COLUMN {
        public int importance() {
            return 1;
        }
    },

    PAGE_FRONT {
        public int importance() {
            return 4;
        }
    },

    PAGE_BACK {
        public int importance() {
            return 5;
        }
    };

    public boolean isPageBreak() {
        return (this == BreakType.PAGE || this == BreakType.PAGE_FORCED);
    }

    public abstract int importance();

}
