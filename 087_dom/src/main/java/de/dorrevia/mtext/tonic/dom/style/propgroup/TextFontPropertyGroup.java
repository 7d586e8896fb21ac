package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;

/**
 * Contains properties of the <em>TextFont</em> group.
 */

public interface TextFontPropertyGroup extends PropertyGroup {

    /** Gets the font size. */
    public FontSize getFontSize();

    /** Gets the font family. */
    public FontFamily getFontFamily();

    /** Gets the font style. */
    public FontStyleValue getFontStyle();

    /**
     * Text color; its property declares null as default, unlike font size, family and style.
     */
    public Color getTextColor();

    /**
     * Base font size; its property also declares null as default.
     */
    public BaseFontSize getBaseFontSize();

    /**
     * Char height; its property also declares null as default.
     */
    public CharHeight getCharHeight();
}
