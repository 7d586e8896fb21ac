/*
 * Getters for the region reference string and the Region value.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;

public interface RegionPropertyGroup extends PropertyGroup {

    String getRegionRef();

    Region getRegion();

}
