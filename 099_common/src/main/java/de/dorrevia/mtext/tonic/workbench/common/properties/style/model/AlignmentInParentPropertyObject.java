/*
 * Offers every AlignmentInParent constant as a choice for a style property, relying on the
 * inherited EnumerablePropertyObject behaviour for editing and index conversion.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;

public class AlignmentInParentPropertyObject extends EnumerablePropertyObject<AlignmentInParent> {
    public AlignmentInParentPropertyObject(final IStyleObject parent, final Property property,
            final AlignmentInParent propertyValue) {
        super(parent, property, propertyValue);
    }

    @Override
    protected AlignmentInParent[] getValues() {
        return AlignmentInParent.values();
    }
}
