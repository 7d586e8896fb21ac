/*
 * Getter whose return type matches HorizontalPositionProperties.HORIZONTAL_POSITION, one getter
 * per constant.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;

public interface HorizontalPositionPropertyGroup extends PropertyGroup {
    AlignmentInParent getHorizontalPosition();
}
