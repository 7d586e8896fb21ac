/*
 * List numbering styles, each marked as ordered or unordered and given a classic name.
 */
package de.dorrevia.mtext.tonic.view.proptypes;

public enum ListNumberingType {
    NONE(false, null),
    CIRCLE(false, "Circle"),
    SQUARE(false, "Box"),
    DISC(false, "Disc"),
    NUMBER(true, "Number"),
    LETTER(true, "Letter"),
    CAPITAL_LETTER(true, "CapitalLetter"),
    ROMAN(true, "Roman"),
    ROMAN_LOW(true, "RomanLow"),
    IMAGE(false, null);

    private final boolean mOrdered;
    /**
     * Null for NONE and IMAGE, so callers of getClassicName must handle null.
     */
    private final String mClassicName;

    ListNumberingType(boolean ordered, String classicName) {
        mOrdered = ordered;
        mClassicName = classicName;
    }

    public boolean isOrdered() {
        return mOrdered;
    }

    public String getClassicName() {
        return mClassicName;
    }
}
