package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.model.FontManager;

import java.util.Map;

/**
 * Implemented by graf objects whose font data must be (re)loaded from a font manager.
 */
public interface FontUpdater
{
	/**
	 * Loads the font of the object from the font manager.
	 *
	 * @param fontManager the font manager providing the font
	 * @param fontNameAliases maps font family names to the names to use instead, may be null
	 */
	public void updateFont(FontManager fontManager, Map<String, String> fontNameAliases);
}
