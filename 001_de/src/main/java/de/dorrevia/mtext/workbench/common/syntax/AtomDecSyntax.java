/*
 * Represents a .DEC line whose single value is a DecimalSeparatorValues object rendered through
 * its toMTextString. A null value still produces a complete line, because generateLine falls back
 * to a freshly constructed DecimalSeparatorValues. Edits arrive through setValue, directly or via
 * the 'value' property, and only a value that differs by equals marks the atom modified, refreshes
 * the snippet and fires a change event.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.DecimalSeparatorValues;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax .DEC value
 */

public final class AtomDecSyntax extends AtomMTextSyntax
{
	private DecimalSeparatorValues mValue;

	public AtomDecSyntax(ISyntaxElement parent, ISourceSnippet snippet, DecimalSeparatorValues value)
	{
		super(parent, snippet, MTextCommand.DEC, "AtomDecSyntax" + uniqueTagIdent());

		mValue = value;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DEC ");
		// The fallback object is built on each call and used only for its text; mValue itself
		// stays null, so getValue still returns null.
		result.append((mValue == null) ? new DecimalSeparatorValues().toMTextString() : mValue.toMTextString());

		return result.toString();
	}

	public DecimalSeparatorValues getValue()
	{
		return mValue;
	}

	public boolean isValueChanged(DecimalSeparatorValues value)
	{
		// Two nulls count as equal; a non-null current value is compared with equals, which by
		// contract returns false for a null candidate.
		if (mValue == null && value != null || mValue != null && !((Object) mValue).equals(value))
			return true;

		return false;
	}

	public void setValue(DecimalSeparatorValues value)
	{
		if (isValueChanged(value))
		{
			mValue = value;
			modified();
			updateSnippet(true);
			firePropertyChangeEvent(this, this, "value");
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
		if ("value".equals(propertyName))
			return toObject(getValue());

		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		if ("value".equals(propertyName))
			setValue((DecimalSeparatorValues) value);
	}

	private static final String[] PROPERTY_NAMES = new String[] { "value" };

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class[] PROPERTY_CLASSES = new Class[] { DecimalSeparatorValues.class };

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
