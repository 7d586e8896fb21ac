/*
 * Stores an orientation flag and renders it as an OCL line ending in .ORI LANDSCAPE or .ORI
 * PORTRAIT. The flag is read as the "landscape" property and changed through setLandscape, which
 * setPropertyValue reaches via booleanValue. A change follows the usual sequence of check,
 * modified(), snippet refresh and event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomOclLandscapeSyntax extends AtomMTextSyntax {
	private boolean mLandscape;

	public AtomOclLandscapeSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean landscape) {
		super(parent, snippet, MTextCommand.OCL, "AtomOclLandscapeSyntax" + uniqueTagIdent());
		mLandscape = landscape;
	}

	/**
	 * true gives ".OCL -WPS- .ORI LANDSCAPE" and false gives ".OCL -WPS- .ORI PORTRAIT"; an empty
	 * element gives null.
	 */
	String generateLine() {
		if (isEmpty()) {
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".OCL -WPS- .ORI ");
		result.append(mLandscape ? "LANDSCAPE" : "PORTRAIT");
		return result.toString();
	}

	public boolean isLandscape() {
		return mLandscape;
	}

	/**
	 * Only a true result lets setLandscape proceed, so setting an equal value does nothing.
	 */
	public boolean isLandscapeChanged(boolean landscape) {
		if (mLandscape != landscape) {
			return true;
		}
		return false;
	}

	public void setLandscape(boolean landscape) {
		if (isLandscapeChanged(landscape)) {
			mLandscape = landscape;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, LANDSCAPE_PROPERTY);
		}
	}

	boolean isGlobalValue() {
		return false;
	}

	private static final String LANDSCAPE_PROPERTY = "landscape";

	public Object getPropertyValue(String propertyName) {
		if (LANDSCAPE_PROPERTY.equals(propertyName)) {
			return toObject(isLandscape());
		}
		return null;
	}

	public void setPropertyValue(String propertyName, Object value) {
		if (LANDSCAPE_PROPERTY.equals(propertyName)) {
			setLandscape(booleanValue(value));
		}
	}

	/**
	 * The single entry of each array describes the same property; callers receive these shared
	 * static arrays, so a write into one would be seen by every instance.
	 */
	private static final String[] PROPERTY_NAMES = new String[] { LANDSCAPE_PROPERTY };
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final Class[] PROPERTY_CLASSES = new Class[] { Boolean.TYPE };

	public String[] getPropertyNames() {
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses() {
		return PROPERTY_CLASSES;
	}

	public String[] getPropertyCategories() {
		return PROPERTY_CATEGORIES;
	}

}
