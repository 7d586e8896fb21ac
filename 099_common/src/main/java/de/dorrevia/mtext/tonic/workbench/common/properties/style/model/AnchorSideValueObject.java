/*
 * Maps AnchorSide constants to and from combo box indices for an enumerable value object, using
 * each constant's position in AnchorSide.values() as its index.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;

public class AnchorSideValueObject extends EnumerablePropertyValueObject<AnchorSide> {
    public AnchorSideValueObject(final PropertyValueObjectParent parent, final AnchorSide value, final String name) {
        super(parent, value, name);
    }

    @Override
    protected AnchorSide editorToProperty(final Object value) {
        int index = (Integer) value;
        // -1 is not turned into null here, so the index must name an existing constant.
        return AnchorSide.values()[index];
    }

    @Override
    protected Object propertyToEditor(final Object value) {
        AnchorSide[] values = AnchorSide.values();
        if (values == null) {
            return -1;
        }
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            // An unmatched value keeps -1, the combo's no-selection index.
            if (value.equals(values[i])) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    protected AnchorSide[] getValues() {
        return AnchorSide.values();
    }
}
