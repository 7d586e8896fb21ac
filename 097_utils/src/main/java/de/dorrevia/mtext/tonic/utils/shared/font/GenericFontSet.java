/*
 * A mutable FontSet that keeps exactly the reference each setter receives and returns it
 * unchanged, with no copy. Every field is null until its setter runs.
 */
package de.dorrevia.mtext.tonic.utils.shared.font;

import java.util.Map;
import java.util.Set;

public class GenericFontSet implements FontSet {

	private String mBase;
	private Map<String, String> mAliases;
	private Set<FontInfo> mFonts;
	private Set<String> mAvailable;
	
	@Override
	public String getBase() {

		return mBase;
	}

	@Override
	public Map<String, String> getAliases() {

		return mAliases;
	}

	@Override
	public Set<FontInfo> getFonts() {

		return mFonts;
	}

	@Override
	public Set<String> getAvailable() {

		return mAvailable;
	}

	@Override
	public void setBase(String base) {

		mBase = base;
	}

	@Override
	public void setAliases(Map<String, String> map) {

		// The caller's own map is stored, so later changes the caller makes to it show through
		// getAliases.
		mAliases = map;
	}

	@Override
	public void setFonts(Set<FontInfo> info) {

		mFonts = info;
	}

	@Override
	public void setAvailable(Set<String> available) {

		mAvailable = available;
	}
}
