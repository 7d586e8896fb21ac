/*
 * Offers true and false as the choices of a boolean style property, index 0 standing for TRUE and
 * 1 for FALSE as held in the shared mValues array.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;

import java.util.Arrays;

public class BooleanPropertyObject extends EnumerablePropertyObject<Boolean> {
    static Boolean[] mValues = new Boolean[] { Boolean.TRUE, Boolean.FALSE };

    public BooleanPropertyObject(final IStyleObject parent, final Property property, final Boolean propertyValue) {
        super(parent, property, propertyValue);
    }

    @Override
    protected Boolean editorToProperty(final Object value) {
        int intValue = (Integer) value;
        // -1, meaning no selection, maps to null.
        return intValue == -1 ? null : mValues[intValue];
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
