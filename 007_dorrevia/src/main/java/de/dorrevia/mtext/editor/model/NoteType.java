package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.model.prop.CamelCaseUtils;

/**
 * Type of a note
 */
public enum NoteType implements IPropertyValue {

    FOOT_NOTE,

    END_NOTE;

    public String getAsString() {
        return toMTextString();
    }

    /**
     * Camel case of the constant name. fromString and getNames depend on it, so renaming a
     * constant changes the accepted text.
     */
    public String toMTextString() {
        return CamelCaseUtils.toCamelCase(this.name());
    }

    /**
     * Create a note type by a given string
     *
     * @param value
     *            The MText representation of note type
     * @return The note type or null if given string has no matching note type
     */
    public static NoteType fromString(String value) {
        if (FOOT_NOTE.getAsString().equalsIgnoreCase(value)) {
            return FOOT_NOTE;
        }
        else if (END_NOTE.getAsString().equalsIgnoreCase(value)) {
            return END_NOTE;
        }
        else {
            return null;
        }
    }

    /**
     * Returns a string representation of the enum
     *
     * @return String containing the enum type
     */
    public String toString() {
        return toMTextString();
    }

    public static String[] getNames() {
        return new String[] { FOOT_NOTE.toMTextString(), END_NOTE.toMTextString() };
    }

}
