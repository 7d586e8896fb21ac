/*
 * Maps the Align enum to combo box indices for an enumerable style property, using each constant's
 * position in Align.values() as its index.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;

public class AlignPropertyObject extends EnumerablePropertyObject<Align> {

    public AlignPropertyObject(final IStyleObject parent, final Property property, final Align propertyValue) {
        super(parent, property, propertyValue);
    }

    @Override
    protected Align editorToProperty(final Object value) {
        int index = (Integer) value;
        // Index -1, meaning nothing is selected, maps to null.
        return index == -1 ? null : Align.values()[index];
    }

    @Override
    protected Object propertyToEditor(final Object value) {
        Align[] values = Align.values();
        if (values == null) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            // A value matching no constant leaves the index at -1.
            if (value.equals(values[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    protected Align[] getValues() {
        return Align.values();
    }
}
