/*
 * A FontSet that stores nothing. Its getters return an empty string or empty collections, and its
 * setters discard their argument, so values never persist.
 */
package de.dorrevia.mtext.tonic.utils.shared.font;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class EmptyFontSet implements FontSet {

	@Override
	public String getBase() {

		return "";
	}

	@Override
	public Map<String, String> getAliases() {

		// This shared map is immutable, so callers cannot add alias entries to it.
		return Collections.EMPTY_MAP;
	}

	@Override
	public Set<FontInfo> getFonts() {

		return Collections.EMPTY_SET;
	}

	@Override
	public Set<String> getAvailable() {

		return Collections.EMPTY_SET;
	}

	@Override
	public void setBase(String base) {

	}

	@Override
	public void setAliases(Map<String, String> map) {

	}

	@Override
	public void setFonts(Set<FontInfo> info) {

	}

	@Override
	public void setAvailable(Set<String> available) {

	}
}
