package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.BooleanOption;
import de.dorrevia.mtext.util.options.IContext;

/**
 * Internal option class, a boolean option that is stored in the preferences
 * as part of a string (e.g. in a bitmask).
 */
class EditGuiBooleanOption extends BooleanOption {
	/**
	 * -1 means the option has no position in the stored string; the short constructor leaves it at
	 * -1.
	 */
	private int mContextIndex = -1;

	/**
	 * Constructor
	 * @param name				the option's name
	 * @param description		the option's description
	 * @param value				the option's initial value
	 */
	public EditGuiBooleanOption(String name, String description, boolean value) {
		super(name, description, value);
	}

	/**
	 * Constructor
	 * @param name				the option's name
	 * @param description		the option's description
	 * @param contextSection	context section, may be null if there is no saved state
	 * @param contextKey		context key, may be null if there is no saved state
	 * @param contextIndex		the option's position in the context value (if value is a string)
	 * @param value				the option's initial value
	 */
	public EditGuiBooleanOption(String name, String description,
			String[] contextSection, String contextKey, int contextIndex, boolean value) {
		super(name, description, contextSection, contextKey, value);
		mContextIndex = contextIndex;
	}
	
	@Override
	protected void loadFromContext(IContext context, String[] contextSection, 
            String contextKey, boolean defaultValue) {
		// A true default uses the base loading unchanged. Otherwise, with a valid index, only the
		// character at mContextIndex is read: '1' gives true and any other character gives false.
		// A missing or too short string leaves the current value.
		if (defaultValue) {
			super.loadFromContext(context, contextSection, contextKey, defaultValue);
		}
		else if (mContextIndex > -1) {
			//we only get the specified string, if it exists
			String value = context.getString(contextSection, contextKey, null);
			//we just store the specified character for our option
			if ((value != null) && (value.length() > mContextIndex))
				setValue(value.charAt(mContextIndex) == '1');
		}
	}
}
