/*
 * A single getter that returns the value of the ResponsiveLayoutRef descriptor for this group.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;

public interface ResponsiveSectionPropertyGroup extends PropertyGroup {

    ResponsiveLayoutRef getResponsiveLayoutRef();

}
