/*
 * Declares one property, OPTIONAL_CONTAINER_REGIONS, with a null default and the raw
 * java.util.List as value type, so its elements are unchecked and readers must cast.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

import java.util.List;

public interface PageViewProperties {
  String ID="PageViewPropertyGroup";

  Property<List,PageViewPropertyGroup> OPTIONAL_CONTAINER_REGIONS
    =new Property<List,PageViewPropertyGroup>(ID,"PageView.OPTIONAL_CONTAINER_REGIONS",List.class,null,"OptionalContainerRegions",null,199);

  Property[] ALL=new Property[] {
    OPTIONAL_CONTAINER_REGIONS
    };
}
