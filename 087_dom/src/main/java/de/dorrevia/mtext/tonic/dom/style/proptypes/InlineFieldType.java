package de.dorrevia.mtext.tonic.dom.style.proptypes;

import java.util.ArrayList;

/**
 * Possible types for {@link de.dorrevia.mtext.tonic.dom.part.field.AbstractField}s.
 *
 *
 * @see StyleProperty#FIELD_TYPE
 */
public enum InlineFieldType {

    /**
     * Single line text input field (see EditField).
     */
    EDITFIELD,

    /**
     * Combobox for single selection.
     */
    COMBOBOX,

    /**
     * Combobox for either single selection or new value inputs.
     */
    EDITABLE_COMBOBOX,

    /**
     * Date input field.
     */
    DATEFIELD,

    /**
     * Time input field.
     */
    TIMEFIELD,

    /**
     * Date+Time input field.
     */
    DATETIMEFIELD,

    /**
     * Check box.
     */
    CHECKBOX,

    /**
     * Signature field.
     */
    SIGNATURE {
        // Signature, radio button and push button are left out of allFieldTypeMatcherValues.
        @Override
        public boolean isFieldTypeMatcherValue() {
            return false;
        }
    },

    /**
     * Radio button input field.
     */
    RADIOBUTTON {
        @Override
        public boolean isFieldTypeMatcherValue() {
            return false;
        }
    },

    /**
     * Push button.
     */
    PUSHBUTTON {
        @Override
        public boolean isFieldTypeMatcherValue() {
            return false;
        }
    };

    /**
     * New constants take part in field type matching unless they override this.
     */
    public boolean isFieldTypeMatcherValue() {
        return true;
    }

    /**
     * Returns a fresh array of the matching constants in declaration order.
     */
    public static InlineFieldType[] allFieldTypeMatcherValues() {
        ArrayList<InlineFieldType> result = new ArrayList<InlineFieldType>();

        for (InlineFieldType t : InlineFieldType.values()) {
            if (t.isFieldTypeMatcherValue()) {
                result.add(t);
            }
        }

        return result.toArray(new InlineFieldType[result.size()]);
    }

}
