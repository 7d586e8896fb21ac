package de.dorrevia.mtext.tonic.view.proptypes;

/**
 * A named user data entry of the output settings, handed on to the output management system.
 */
public class UserData {
    private final String mName;
    private final String mValue;

    public UserData(String name, String value) {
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
