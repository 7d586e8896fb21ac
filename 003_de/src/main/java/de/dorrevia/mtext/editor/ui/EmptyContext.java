package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.IContext;
import de.dorrevia.util.context.Context;

/**
 * An empty configuration context used if no configuration is present.
 * The getString, getBoolean and getInteger methods will always return their default values,
 * getContext() will return null.
 */
public class EmptyContext implements IContext {

	/**
	 * Section and entry are never read, so null arguments are accepted here and in the other
	 * getters.
	 */
	public String getString(String[] section, String entry, String defaultValue) {
		return defaultValue;
	}

	public boolean getBoolean(String[] section, String entry, boolean defaultValue) {
		return defaultValue;
	}

	public int getInteger(String[] section, String entry, int defaultValue) {
		return defaultValue;
	}

	public Context getContext() {
		return null;
	}
}
