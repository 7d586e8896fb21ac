/*
 * Pairs a font colour with a background colour so that the pair can serve as one hash key. Two
 * keys are equal only when both colours are equal.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.Color;

public class FontColorKey
{
    public FontColorKey(Color fontColor, Color bgColor)
    {
        keyFontColor = fontColor;
        keyBgColor = bgColor;
    }

    public Color getFontColor()
    {
        return keyFontColor;
    }

    public Color getBgColor()
    {
        return keyBgColor;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof FontColorKey) {
            // Calls equals on the other key's colours, so keys compared this way need non-null
            // colours.
            if (((FontColorKey) obj).getFontColor().equals(keyFontColor)
                    && ((FontColorKey) obj).getBgColor().equals(keyBgColor)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // ORs the font colour hash with the background hash shifted left by 24, so only the
        // background hash's low 8 bits survive, in the top byte. For example, font hash 0xFF with
        // background hash 0x01 gives 0x010000FF.
        int hash1 = keyFontColor.hashCode();
        int hash2 = keyBgColor.hashCode() << 24;
        int hash = hash1 | hash2;
        return hash;
    }

    private Color keyFontColor;

    private Color keyBgColor;

}
