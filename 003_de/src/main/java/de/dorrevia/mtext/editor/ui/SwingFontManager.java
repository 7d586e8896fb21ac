package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;

import java.util.HashMap;

/**
 * The java swing specific font manager.
 * 
 */
public class SwingFontManager implements FontManager {

	/**
	 * Keyed by FontInformation, so lookups rely on its equals and hashCode. Entries are never
	 * removed, and access is not synchronized.
	 */
	private final HashMap mCache = new HashMap();

	public SwingFontManager() {}
	
	/**
	 * Returns a font encapsulation with the given font name, size and attributes. 
	 */
	@Override
	public FontData getFont(FontInformation font) {
		FontData result = (FontData) mCache.get(font);
		if (result != null) {
			return result;
		} else {
			result = new SwingFontData(this, font);
			mCache.put(font, result);
			return result;
		}
	}

}
