/*
 * Represents a .DONEMODELOPTIONS line with three optional switches: save, close and
 * validationWarning. Each is held as a Boolean, so null is a third state distinct from true and
 * false, and the change tests treat null and a value as different. generateLine writes the keyword
 * and then hands each switch with its name to appendProperty, in the fixed order save, close,
 * validationWarning; how a null switch appears is left to appendProperty. The property interface
 * exposes the same three names, each routed to its setter.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax .DONEMODELOPTIONS
 */

public final class AtomDoneModelOptionsSyntax extends AtomMTextSyntax
{
	private Boolean mSave;

	private Boolean mClose;

	private Boolean mValidationWarning;

	public AtomDoneModelOptionsSyntax(ISyntaxElement parent, ISourceSnippet snippet, Boolean save, Boolean close,
			Boolean validationWarning)
	{
		super(parent, snippet, MTextCommand.DONEMODELOPTIONS, "AtomDoneModelOptionsSyntax" + uniqueTagIdent());

		mSave = save;
		mClose = close;
		mValidationWarning = validationWarning;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DONEMODELOPTIONS");
		// The call order fixes the order of the options in the written line, so reordering these
		// calls changes the generated text.
		appendProperty(result, "save", mSave);
		appendProperty(result, "close", mClose);
		appendProperty(result, "validationWarning", mValidationWarning);

		return result.toString();
	}

	public Boolean getSave()
	{
		return mSave;
	}

	public boolean isSaveChanged(Boolean save)
	{
		// Null-aware inequality: null to null is unchanged, null to TRUE is changed, and TRUE to
		// null is changed because equals returns false for null.
		if (mSave == null && save != null || mSave != null && !mSave.equals(save))
			return true;

		return false;
	}

	public void setSave(Boolean save)
	{
		if (isSaveChanged(save))
		{
			// Assigned before modified, updateSnippet and the event so everything they trigger
			// sees the new value; an unchanged value skips all four steps.
			mSave = save;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "save");
		}
	}

	public Boolean getClose()
	{
		return mClose;
	}

	public boolean isCloseChanged(Boolean close)
	{
		if (mClose == null && close != null || mClose != null && !mClose.equals(close))
			return true;

		return false;
	}

	public void setClose(Boolean close)
	{
		if (isCloseChanged(close))
		{
			mClose = close;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "close");
		}
	}

	public Boolean getValidationWarning()
	{
		return mValidationWarning;
	}

	public boolean isValidationWarningChanged(Boolean validationWarning)
	{
		if (mValidationWarning == null && validationWarning != null || mValidationWarning != null
				&& !mValidationWarning.equals(validationWarning))
			return true;

		return false;
	}

	public void setValidationWarning(Boolean validationWarning)
	{
		if (isValidationWarningChanged(validationWarning))
		{
			mValidationWarning = validationWarning;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "validationWarning");
		}
	}

	@Override
	boolean isGlobalValue()
	{
		return false;
	}

	@Override
	public Object getPropertyValue(String propertyName)
	{
		if ("save".equals(propertyName))
			return toObject(getSave());

		if ("close".equals(propertyName))
			return toObject(getClose());

		if ("validationWarning".equals(propertyName))
			return toObject(getValidationWarning());

		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		// Casts fail with ClassCastException for a non-Boolean value, while a null passes the cast
		// and sets the switch back to null.
		if ("save".equals(propertyName))
			setSave((Boolean) value);

		if ("close".equals(propertyName))
			setClose((Boolean) value);

		if ("validationWarning".equals(propertyName))
			setValidationWarning((Boolean) value);
	}

	private static final String[] PROPERTY_NAMES = new String[] { "save", "close", "validationWarning" };

	/**
	 * One null category per property, kept index-aligned with PROPERTY_NAMES and PROPERTY_CLASSES.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[3];

	private static final Class[] PROPERTY_CLASSES = new Class[] { Boolean.class, Boolean.class, Boolean.class };

	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	@Override
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
