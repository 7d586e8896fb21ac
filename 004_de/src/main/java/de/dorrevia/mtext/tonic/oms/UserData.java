package de.dorrevia.mtext.tonic.oms;

/**
 * A named user data entry of an input descriptor. Immutable: name and value are set once in
 * the constructor.
 */
public class UserData {

    private final String mName;
    private final String mValue;

    public UserData(final String name, final String value) {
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
