/*
 * Declares a single ResponsiveLayoutRef descriptor under the ResponsiveSectionPropertyGroup ID,
 * with the integer 112 and no converter.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ResponsiveLayoutRef;

public interface ResponsiveSectionProperties {

    String ID = "ResponsiveSectionPropertyGroup";

    Property<ResponsiveLayoutRef, ResponsiveSectionPropertyGroup> RESPONSIVE_LAYOUT_REF = new Property<ResponsiveLayoutRef, ResponsiveSectionPropertyGroup>(ID, "ResponsiveSection.RESPONSIVE_LAYOUT_REF", ResponsiveLayoutRef.class, null, "ResponsiveLayoutRef", null, 112);

    /**
     * ALL is a one-element array, and the trailing comma adds nothing.
     */
    Property[] ALL = new Property[] {
            RESPONSIVE_LAYOUT_REF,
    };

}
