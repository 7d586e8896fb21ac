/*
 * Offers true and false as the choices of a boolean value object, index 0 standing for TRUE and 1
 * for FALSE as held in the shared mValues array.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import java.util.Arrays;

public class BooleanPropertyValueObject extends EnumerablePropertyValueObject<Boolean> {
    static Boolean[] mValues = new Boolean[] { Boolean.TRUE, Boolean.FALSE };

    public BooleanPropertyValueObject(final PropertyValueObjectParent parent, final Boolean value, final String name) {
        super(parent, value, name);
    }

    @Override
    protected Boolean editorToProperty(final Object value) {
        Integer integerValue = (Integer) value;
        // There is no -1 check here, so the index must be 0 or 1.
        return mValues[integerValue.intValue()];
    }

    @Override
    protected Object propertyToEditor(final Object value) {
        int result = -1;
        if (value instanceof Boolean) {
            // Non-Boolean input, null included, stays at -1.
            result = Arrays.asList(mValues).indexOf(value);
        }
        return result;
    }

    @Override
    protected Boolean[] getValues() {
        return mValues;
    }
}
