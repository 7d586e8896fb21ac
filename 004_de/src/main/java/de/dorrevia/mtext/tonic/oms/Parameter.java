package de.dorrevia.mtext.tonic.oms;

/**
 * A named parameter of a target or document reference. Immutable: name and value are set once in
 * the constructor.
 */
public class Parameter {

    private final String mName;
    private final String mValue;

    public Parameter(final String name, final String value) {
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
