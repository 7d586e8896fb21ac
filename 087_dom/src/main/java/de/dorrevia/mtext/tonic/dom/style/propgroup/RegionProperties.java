/*
 * Declares a String reference and a Region value as descriptors of the RegionPropertyGroup ID,
 * with the integers 110 and 111, and lists both in ALL.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;

public interface RegionProperties {

    String ID = "RegionPropertyGroup";

    Property<String, RegionPropertyGroup> REGION_REF = new Property<String, RegionPropertyGroup>(ID, "Region.REGION_REF", String.class, null, "RegionRef", null, 110);

    Property<Region, RegionPropertyGroup> REGION = new Property<Region, RegionPropertyGroup>(ID, "Region.REGION", Region.class, null, "Region", null, 111);

    /**
     * The trailing comma adds no element, so ALL has two entries.
     */
    Property[] ALL = new Property[] {
            REGION_REF,
            REGION,
    };

}
