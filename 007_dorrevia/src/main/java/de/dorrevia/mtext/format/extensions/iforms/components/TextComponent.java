/*
 * Interface for form components that expose text and a font, with shared defaults built from the
 * base-14 Times Roman metrics: that font's name, 12 points and black.
 */
package de.dorrevia.mtext.format.extensions.iforms.components;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.FontInformation;

import org.apache.fop.fonts.FontMetrics;
import org.apache.fop.fonts.base14.TimesRoman;

public interface TextComponent
{
    public static final FontMetrics DEFAULT_FONT = new TimesRoman();
    public static final String DEFAULT_FONT_NAME = DEFAULT_FONT.getFontName();
    /**
     * The same font name is passed for all three name arguments.
     */
    public static final FontInformation DEFAULT_FONT_INFO = new FontInformation(DEFAULT_FONT_NAME,
      DEFAULT_FONT_NAME, DEFAULT_FONT_NAME, 12.0, Color.BLACK, null, 0);

    public String getText();
    public FontInformation getFont();
}
