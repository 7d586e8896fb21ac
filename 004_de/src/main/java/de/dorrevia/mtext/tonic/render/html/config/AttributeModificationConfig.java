/*
 * Adds to the name and value handed to AttributeConfig an AttributeModificationType, which says
 * whether the value replaces, follows or precedes the original.
 */
package de.dorrevia.mtext.tonic.render.html.config;

public class AttributeModificationConfig extends AttributeConfig {

    private final AttributeModificationType mModification;

    public AttributeModificationConfig(String name, String value, AttributeModificationType modification) {
        super(name, value);
        mModification = modification;
    }

    public AttributeModificationType getModification() {
        return mModification;
    }
}
