/*
 * Represents a '.DSC EXPLAINMODE=' line driven by a single boolean. generateLine appends a digit
 * chosen from the flag, and the flag is reachable through isValue and setValue or through the
 * 'value' property, whose class is declared as primitive boolean. The tag name is the class name
 * plus uniqueTagIdent, isGlobalValue is false, and the constructor sets no insertion point or sort
 * order.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax .DSC EXPLAINMODE
 */

public final class AtomDscExplainModeSyntax extends AtomMTextSyntax
{
	private boolean mValue;

	public AtomDscExplainModeSyntax(ISyntaxElement parent, ISourceSnippet snippet, boolean value)
	{
		super(parent, snippet, MTextCommand.DSC, "AtomDscExplainModeSyntax" + uniqueTagIdent());

		mValue = value;
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC EXPLAINMODE=");
		result.append(mValue ? "0" : "1");

		return result.toString();
	}

	public boolean isValue()
	{
		return mValue;
	}

	public boolean isValueChanged(boolean value)
	{
		// XOR is true exactly when the flags differ: true^false gives true, true^true gives false,
		// so setting the current value does nothing.
		return mValue ^ value;
	}

	public void setValue(boolean value)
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
			return toObject(isValue());

		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
		// booleanValue converts the untyped property value before it passes the same change check
		// as a direct setValue call.
		if ("value".equals(propertyName))
			setValue(booleanValue(value));
	}

	private static final String[] PROPERTY_NAMES = new String[] { "value" };

	private static final String[] PROPERTY_CATEGORIES = new String[1];

	private static final Class[] PROPERTY_CLASSES = new Class[] { boolean.class };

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
