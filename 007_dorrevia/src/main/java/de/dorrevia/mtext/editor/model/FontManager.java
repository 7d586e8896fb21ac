package de.dorrevia.mtext.editor.model;

/**
 * Supplies the font data (metrics and device font) for a nominal font description.
 */
public interface FontManager
{
    /**
     * Returns the font data for the given font description.
     *
     * @param font the nominal font information
     * @return the font data
     */
    public FontData getFont(FontInformation font);
}
