/*
 * Declares one property, BORDERS, holding a Borders value with a null default and no converter,
 * tagged with this group's ID and listed in ALL.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;

public interface PreviewProperties {
  String ID="PreviewPropertyGroup";

  Property<Borders,PreviewPropertyGroup> BORDERS
    =new Property<Borders,PreviewPropertyGroup>(ID,"Preview.BORDERS",Borders.class,null,"Borders",null,200);

  Property[] ALL=new Property[] {
    BORDERS
    };
}
