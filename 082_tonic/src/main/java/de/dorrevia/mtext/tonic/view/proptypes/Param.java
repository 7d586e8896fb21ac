package de.dorrevia.mtext.tonic.view.proptypes;

/**
 * A named output parameter of a target or of the output settings, as resolved by the formatter.
 */
public class Param {
    private final String mName;
    private final String mValue;

    public Param(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
