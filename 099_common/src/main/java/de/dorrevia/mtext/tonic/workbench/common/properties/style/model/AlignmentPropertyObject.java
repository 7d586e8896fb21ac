/*
 * Offers each Alignment constant as a choice for a style property, with editing and conversion
 * inherited from EnumerablePropertyObject.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;

public class AlignmentPropertyObject extends EnumerablePropertyObject<Alignment> {
    public AlignmentPropertyObject(final IStyleObject parent, final Property property, final Alignment propertyValue) {
        super(parent, property, propertyValue);
    }

    @Override
    protected Alignment[] getValues() {
        return Alignment.values();
    }
}
