/*
 * Represents one .DBL line in the syntax tree, holding a single int that generateLine renders as
 * '.DBL ' followed by formatDbl of the value. Typed access and the name-keyed property interface,
 * whose only key is 'value', both end in setValue, so any real change marks the atom modified,
 * refreshes its snippet and notifies listeners.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax .DBL [value]
 */

public final class AtomDblSyntax extends AtomMTextSyntax
{
	private int mValue;

	public AtomDblSyntax(ISyntaxElement parent, ISourceSnippet snippet, int value)
	{
		// The tag name is the class name plus uniqueTagIdent, whereas the global .DSC atoms use
		// their bare class name.
		super(parent, snippet, MTextCommand.DBL, "AtomDblSyntax" + uniqueTagIdent());

		mValue = value;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DBL ");
		result.append(formatDbl(mValue));

		return result.toString();
	}

	public int getValue()
	{
		return mValue;
	}

	public boolean isValueChanged(int value)
	{
		if (mValue != value)
			return true;

		return false;
	}

	public void setValue(int value)
	{
		// An equal value returns early, so re-setting the current number causes no modification,
		// snippet update or event.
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
			setValue(intValue(value));
	}

	private static final String[] PROPERTY_NAMES = new String[] { "value" };

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class[] PROPERTY_CLASSES = new Class[] { int.class };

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
