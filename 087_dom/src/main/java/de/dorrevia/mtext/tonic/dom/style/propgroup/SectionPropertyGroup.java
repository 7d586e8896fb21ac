/*
 * Read access to the Section group's values, each getter matching a SectionProperties constant
 * typed to this interface with the same value type.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSide;

/**
 * Contains properties of the <em>Section</em> group.
 */

public interface SectionPropertyGroup extends PropertyGroup {

    PageLayouts getPageLayouts();

    Integer getPageNumberStart();

    /**
     * Pairs with PAGE_SIDE, built with PageSide.FRONT.
     */
    PageSide getPageSide();

    DuplexMode getDuplexMode();

    Boolean getEnforceLastBackPage();
    
}
