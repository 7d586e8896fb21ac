/*
 * Declares the inline label container's single property, an InlineLabelPosition. Its converter and
 * value type come from the dom package rather than proptypes, and the name string "Position"
 * matches the getter in InlineLabelContainerPropertyGroup.
 */
package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.InlineLabelPositionConverter;
import de.dorrevia.mtext.tonic.dom.style.Property;

public interface InlineLabelContainerProperties {
    static final String ID = "InlineLabelContainerPropertyGroup";

    /**
     * Passes InlineLabelPosition.ABOVE as the fourth argument, where most properties in these
     * files pass null.
     */
    public static final Property<InlineLabelPosition, InlineLabelContainerPropertyGroup> POSITION =
        new Property(ID, "InlineLabelContainer.POSITION", InlineLabelPosition.class, InlineLabelPosition.ABOVE,
            "Position", new InlineLabelPositionConverter(), 45);

    Property[] ALL = {POSITION};
}
