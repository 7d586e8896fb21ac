package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;

/**
 * Accessor for preview properties.
 */
public interface PreviewProperties {
    String ID = "PreviewPropertyGroup";

    /**
     * Defines the page border in preview rendering.
     */
    Property<Borders, PreviewPropertyGroup> BORDERS = new Property("PreviewPropertyGroup", "Preview.BORDERS",
        Borders.class, null, "Borders", null, 200);

    /**
     * Single property with trailing number 200, between the page view group's 199 and the
     * structure tree group's 201.
     */
    Property[] ALL = {
        BORDERS
    };
}
