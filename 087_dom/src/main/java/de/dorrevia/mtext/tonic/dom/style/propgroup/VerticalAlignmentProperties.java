package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentConverter;

/**
 * Contains properties of the <em>VerticalAlignment</em> group.
 */

public interface VerticalAlignmentProperties {

    /** ID for the property group; to be used for overriding etc..*/
    String ID = "VerticalAlignmentPropertyGroup";

    /** Vertical alignment of inherit spans. */
    Property<Alignment, VerticalAlignmentPropertyGroup> VERTICAL_ALIGNMENT = new Property(
        ID,
        "VerticalAlignment.VERTICAL_ALIGNMENT",
        Alignment.class,
        Alignment.FIRST,
        "VerticalAlignment",
        new AlignmentConverter(),
        135);

    /** Array with all properties for registering in property manager. */
    Property[] ALL = {VERTICAL_ALIGNMENT};
}
