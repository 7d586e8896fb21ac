/*
 * Pairs a text insertion check type with a code page name. Only the code page getter is marked as
 * an attribute.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

/**
 * The option for checking inserted text.
 */
public class TextInsertionCheckOption {

    private final TextInsertionCheck mType;
    private final String mCodepage;

    /**
     * Neither argument is checked, so both may be null.
     */
    public TextInsertionCheckOption(TextInsertionCheck type, String codepage) {
        mType = type;
        mCodepage = codepage;
    }

    public TextInsertionCheck getType() {
        return mType;
    }

    @Attribute
    public String getCodepage() {
        return mCodepage;
    }
}
