/*
 * Declares the single TYPE property, an ElementType with a null default and no converter, tagged
 * with this group's ID and listed in ALL.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.view.proptypes.ElementType;

public interface ElementProperties {
  String ID="ElementPropertyGroup";

  Property<ElementType,ElementPropertyGroup> TYPE
    =new Property<ElementType,ElementPropertyGroup>(ID,"Element.TYPE",ElementType.class,null,"Type",null,137);

  Property[] ALL=new Property[] {
    TYPE
    };
}
