/*
 * Converts BackgroundThroughSpacing between enum constants and combo box positions for a style
 * property, offering all constants in declaration order.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;

public class BackgroundThroughSpacingPropertyObject extends EnumerablePropertyObject<BackgroundThroughSpacing> {
    public BackgroundThroughSpacingPropertyObject(final IStyleObject parent, final Property property,
            final BackgroundThroughSpacing propertyValue) {
        super(parent, property, propertyValue);
    }

    @Override
    protected BackgroundThroughSpacing editorToProperty(final Object value) {
        int index = (Integer) value;
        // -1, the combo's no-selection index, becomes null.
        return index == -1 ? null : BackgroundThroughSpacing.values()[index];
    }

    @Override
    protected Object propertyToEditor(final Object value) {
        BackgroundThroughSpacing[] values = BackgroundThroughSpacing.values();
        if (values == null) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            // The scan runs in declaration order, so the result equals the constant's ordinal; an
            // unmatched value keeps -1.
            if (value.equals(values[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    protected BackgroundThroughSpacing[] getValues() {
        return BackgroundThroughSpacing.values();
    }
}
