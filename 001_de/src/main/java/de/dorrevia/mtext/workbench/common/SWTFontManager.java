/*
 * Hands out one SWTFontData per FontInformation, creating it on first request and caching it in a
 * map, so later equal requests get the same instance back.
 */
package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;

import java.util.HashMap;

public class SWTFontManager implements FontManager {

	private final HashMap mCache;

	public SWTFontManager() {
		this.mCache = new HashMap();
	}

	public FontData getFont(FontInformation font) {
		FontData result = (FontData) this.mCache.get(font);

		if (result != null) {
			return result;
		}

		result = new SWTFontData(this, font);

		this.mCache.put(font, result);

		return result;
	}
}
