package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;

/**
 * Accessor for general properties that are contained in styles of type VFont.
 *
 */
public interface TextFontProperties {
    String ID = "TextFontPropertyGroup";

    /**
     * Font to be used.
     */
    Property<Font, TextFontPropertyGroup> FONT = new Property("TextFontPropertyGroup", "TextFont.FONT", Font.class,
        null, "Font", null, 208);

    /**
     * Only FONT, with number 208; unlike the line type and color properties, it passes no
     * converter.
     */
    Property[] ALL = {
        FONT
    };
}
