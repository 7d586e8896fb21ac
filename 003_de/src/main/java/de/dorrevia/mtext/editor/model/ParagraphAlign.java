/*
 * Represents the MTEXT paragraph alignments as a fixed set of shared instances, each pairing a
 * numeric code with a display name. fromIdent maps a code to its instance, and fromString accepts
 * either a decimal code or a name; both fall back to Left for anything they do not recognise.
 * getAsString yields the numeric code, while toString and toMTextString yield the name, and
 * fromString accepts both forms.
 */
package de.dorrevia.mtext.editor.model;

/**
 * An MTEXT paragraph alignment. Used to define the paragraph styles.
 */
public class ParagraphAlign implements IPropertyValue {
    private final String mName;
    private final int mAlign;
    /**
     * Numeric codes written by getAsString and read back by fromIdent; the Tabbed constant reuses
     * code 0 together with None.
     */
    public static final int ALIGN_NONE_VALUE = 0;
    public static final int ALIGN_LEFT_VALUE = 1;
    public static final int ALIGN_JUSTIFY_VALUE = 2;
    public static final int ALIGN_RIGHT_VALUE = 3;
    public static final int ALIGN_CENTER_VALUE = 4;

    private ParagraphAlign(int align, String name) {
        mAlign = align;
        mName = name;
    }

    /**
     * Equality and hashCode use only the numeric code, so ALIGN_TABBED and ALIGN_NONE, which share
     * code 0, compare equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ParagraphAlign) {
            ParagraphAlign p = (ParagraphAlign)o;
            if (p.mAlign == mAlign) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mAlign;
    }

    public int value() {
        return mAlign;
    }
    
    @Override
    public String toString() {
        return mName;
    }

    String getName() {
        return mName;
    }

    /**
     * Maps a code to its shared instance; any code outside 0..4, for example 7 or -1, yields
     * ALIGN_LEFT, and code 0 yields ALIGN_NONE, never ALIGN_TABBED.
     */
    public final static ParagraphAlign fromIdent(int value) {
        switch (value) {
        case ALIGN_NONE_VALUE:
            return ALIGN_NONE;
        case ALIGN_LEFT_VALUE:
            return ALIGN_LEFT;
        case ALIGN_JUSTIFY_VALUE:
            return ALIGN_JUSTIFY;
        case ALIGN_RIGHT_VALUE:
            return ALIGN_RIGHT;
        case ALIGN_CENTER_VALUE:
            return ALIGN_CENTER;
        default:
            return ALIGN_LEFT;
        }
    }
    
    public final static ParagraphAlign fromString(String value) {
        try {
            // A decimal string such as "3" is resolved as a code (giving Right), and names are
            // matched only when parsing fails; a null value also throws NumberFormatException here
            // and ends up as ALIGN_LEFT.
            int val = Integer.parseInt(value);
            return fromIdent(val);
        }
        catch (NumberFormatException e) {
            // Names are compared case-sensitively against the constants' names, so "left" falls
            // through to the ALIGN_LEFT default.
            if (ALIGN_NONE.getName().equals(value)) {
                return ALIGN_NONE;
            }
            else if (ALIGN_LEFT.getName().equals(value)) {
                return ALIGN_LEFT;
            }
            else if (ALIGN_JUSTIFY.getName().equals(value)) {
                return ALIGN_JUSTIFY;
            }
            else if (ALIGN_RIGHT.getName().equals(value)) {
                return ALIGN_RIGHT;
            }
            else if (ALIGN_CENTER.getName().equals(value)) {
                return ALIGN_CENTER;
            }
            return ALIGN_LEFT;
        }
    }

    /* no alignment */
    public final static ParagraphAlign ALIGN_NONE = new ParagraphAlign(ALIGN_NONE_VALUE, 
                                                                       "None");

    /* tabbed alignment */
    public final static ParagraphAlign ALIGN_TABBED = new ParagraphAlign(ALIGN_NONE_VALUE, 
                                                                         "Tabbed");

    /* left alignment */
    public final static ParagraphAlign ALIGN_LEFT = new ParagraphAlign(ALIGN_LEFT_VALUE, 
                                                                       "Left");

    /* justified alignment */
    public final static ParagraphAlign ALIGN_JUSTIFY = new ParagraphAlign(ALIGN_JUSTIFY_VALUE, 
                                                                          "Justify");

    /* right alignment */
    public final static ParagraphAlign ALIGN_RIGHT = new ParagraphAlign(ALIGN_RIGHT_VALUE, 
                                                                        "Right");

    /* center alignment */
    public final static ParagraphAlign ALIGN_CENTER = new ParagraphAlign(ALIGN_CENTER_VALUE, 
                                                                         "Center");

    /**
     * Returns the numeric alignment value as a string. 
     * @see IPropertyValue#getAsString()
     */
    @Override
    public String getAsString() {
        // Writes the code, e.g. "4" for Center, which fromString parses back through fromIdent.
        return String.valueOf(mAlign);
    }

    /**
     * Returns the MText string representation of this property value. 
     * @see IPropertyValue#toMTextString()
     */
    @Override
    public String toMTextString() {
        return mName;
    }
}
