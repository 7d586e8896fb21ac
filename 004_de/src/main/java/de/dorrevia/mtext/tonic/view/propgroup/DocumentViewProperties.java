/*
 * Declares the single RESPONSIVE view property, a Boolean with the default Boolean.FALSE, tagged
 * with this group's ID and listed in ALL.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

public interface DocumentViewProperties {
  String ID="DocumentViewPropertyGroup";

  Property<Boolean,DocumentViewPropertyGroup> RESPONSIVE
    =new Property<Boolean,DocumentViewPropertyGroup>(ID,"DocumentView.RESPONSIVE",Boolean.class,Boolean.FALSE,"Responsive",null,136);

  Property[] ALL=new Property[] {
    RESPONSIVE
    };
}
