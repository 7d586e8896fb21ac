package de.dorrevia.mtext.tonic.render.html.config;

/**
 * Name and value of an attribute of an output tag.
 */
public class AttributeConfig {

    private final String mName;
    private final String mValue;

    public AttributeConfig(String name, String value) {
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
