package de.dorrevia.mtext.util;

/**
 * One form field name and its value, as read and written by {@link FormDataSerializer}.
 */
public class FormDataElement {

    private final String mName;

    private final String mValue;

    public FormDataElement(String name, String value) {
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
