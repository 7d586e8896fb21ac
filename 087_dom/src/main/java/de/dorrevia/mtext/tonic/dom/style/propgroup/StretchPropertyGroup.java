/*
 * Read access to the Stretch group: size, fill flags, stretch mode and the two alignments, each
 * getter matching a StretchProperties constant of the same value type.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Contains properties of the <em>Stretch</em> group.
 */

public interface StretchPropertyGroup extends PropertyGroup {

    public UnitValue getWidth();

    public UnitValue getHeight();

    /** fillContainer Width and Height*/
    public Boolean getFillContainerWidth();
    public Boolean getFillContainerHeight();

    public Stretch getStretch();

    /**
     * Returns the same AlignmentInParent type as the horizontal getter.
     */
    public AlignmentInParent getVerticalAlignment();

    public AlignmentInParent getHorizontalAlignment();
    
}
