/*
 * Declares the horizontal-position group's only property, an AlignmentInParent value. It is paired
 * by its generic group type with HorizontalPositionPropertyGroup, whose getter name ends with the
 * same "HorizontalPosition" string passed here.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParentConverter;

public interface HorizontalPositionProperties {
    static final String ID = "HorizontalPositionPropertyGroup";

    /**
     * Unlike the Boolean and String properties in this package, it passes a non-null fourth
     * argument, AlignmentInParent.FIRST, and a converter instance made for its value type.
     */
    public static final Property<AlignmentInParent, HorizontalPositionPropertyGroup> HORIZONTAL_POSITION =
        new Property(ID, "HorizontalPosition.HORIZONTAL_POSITION", AlignmentInParent.class, AlignmentInParent.FIRST,
            "HorizontalPosition", new AlignmentInParentConverter(), 36);

    Property[] ALL = {HORIZONTAL_POSITION};
}
