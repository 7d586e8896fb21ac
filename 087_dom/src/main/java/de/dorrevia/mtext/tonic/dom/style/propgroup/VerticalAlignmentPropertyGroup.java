package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;

/**
 * Contains properties of the <em>VerticalAlignment</em> group.
 */

public interface VerticalAlignmentPropertyGroup extends PropertyGroup {

    /**
     * Gets vertical alignment mode for inherit spans.
     */
    public Alignment getVerticalAlignment();
}
