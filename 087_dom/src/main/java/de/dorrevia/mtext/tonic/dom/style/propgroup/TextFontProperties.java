package de.dorrevia.mtext.tonic.dom.style.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeightConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColorConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSizeConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;

/**
 * Contains properties of the <em>TextFont</em> group.
 */

public interface TextFontProperties {

    /** ID for the property group; to be used for overriding etc..*/
    String ID = "TextFontPropertyGroup";

    /** Font size.*/
    Property<FontSize, TextFontPropertyGroup> FONT_SIZE = new Property(
        ID,
        "TextFont.FONT_SIZE",
        FontSize.class,
        new FontSize(12000),
        "FontSize",
        new FontSizeConverter(),
        129);

    /** Font family.*/
    Property<FontFamily, TextFontPropertyGroup> FONT_FAMILY = new Property(
        ID,
        "TextFont.FONT_FAMILY",
        FontFamily.class,
        new FontFamily("SANS"),
        "FontFamily",
        null,
        130);

    /** Font style.*/
    Property<FontStyleValue, TextFontPropertyGroup> FONT_STYLE = new Property(
        ID,
        "TextFont.FONT_STYLE",
        FontStyleValue.class,
        new FontStyleValue(0),
        "FontStyle",
        new FontStyleConverter(),
        131);

    /** Text color.*/
    Property<Color, TextFontPropertyGroup> TEXT_COLOR = new Property(
        ID,
        "TextFont.TEXT_COLOR",
        Color.class,
        null,
        "TextColor",
        new ColorConverter(),
        132);

    /** Base font size.*/
    Property<BaseFontSize, TextFontPropertyGroup> BASE_FONT_SIZE = new Property(
        ID,
        "TextFont.BASE_FONT_SIZE",
        BaseFontSize.class,
        null,
        "BaseFontSize",
        new BaseFontSizeConverter(),
        133);

    /** Char height.*/
    Property<CharHeight, TextFontPropertyGroup> CHAR_HEIGHT = new Property(
        ID,
        "TextFont.CHAR_HEIGHT",
        CharHeight.class,
        null,
        "CharHeight",
        new CharHeightConverter(),
        134);

    /** Array with all properties for registering in property manager. */
    Property[] ALL = {
        FONT_SIZE,
        FONT_FAMILY,
        FONT_STYLE,
        TEXT_COLOR,
        BASE_FONT_SIZE,
        CHAR_HEIGHT
    };
    
}
