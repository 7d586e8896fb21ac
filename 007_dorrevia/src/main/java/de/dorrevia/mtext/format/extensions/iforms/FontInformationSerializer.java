package de.dorrevia.mtext.format.extensions.iforms;

import de.dorrevia.mtext.editor.model.FontInformation;

/**
 * Writes the font of a form field into its property text and reads it back, in the text line form
 * of FontInformation.encode and FontInformation.parse.
 */
public final class FontInformationSerializer
{
    private FontInformationSerializer()
    {
    }

    /**
     * @return the encoded font, or null for no font
     */
    public static String serialize(FontInformation font)
    {
        return font == null ? null : font.encode();
    }

    /**
     * @return the parsed font, or null for no value
     * @throws IllegalArgumentException if the value is not an encoded font
     */
    public static FontInformation deserialize(String value)
    {
        return value == null ? null : FontInformation.parse(value);
    }
}
