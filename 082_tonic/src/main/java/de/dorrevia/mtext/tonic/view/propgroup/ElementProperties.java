/*
 * Defines one property, TYPE, which holds an ElementType for ElementPropertyGroup. Its fourth
 * argument is null, it has no converter, and it is listed in ALL.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

public interface ElementProperties {

    String ID = "ElementPropertyGroup";
    Property<ElementType, ElementPropertyGroup> TYPE = new Property<ElementType, ElementPropertyGroup>(ID, "Element.TYPE", ElementType.class, null, "Type",
            null /* no converter */,
            137);

    Property[] ALL = new Property[] {
            TYPE
	};
}
