/*
 * Represents the fixed line '.DSC FORCE', which has no parameters. Its property interface is
 * empty: the name, class and category arrays have length zero, getPropertyValue always returns
 * null and setPropertyValue ignores every call, so no property edit can change or modify this
 * atom.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax .DSC FORCE
 */

public final class AtomDscForceSyntax extends AtomMTextSyntax
{
	public AtomDscForceSyntax(ISyntaxElement parent, ISourceSnippet snippet)
	{
		super(parent, snippet, MTextCommand.DSC, "AtomDscForceSyntax" + uniqueTagIdent());
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC FORCE");

		return result.toString();
	}

	@Override
	boolean isGlobalValue()
	{
		return false;
	}

	@Override
	public Object getPropertyValue(String propertyName)
	{
		return null;
	}

	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
	}

	/**
	 * All three arrays are empty and index-aligned, which tells property consumers there is
	 * nothing to show or edit.
	 */
	private static final String[] PROPERTY_NAMES = new String[] {};

	private static final String[] PROPERTY_CATEGORIES = new String[] {};

	private static final Class[] PROPERTY_CLASSES = new Class[] {};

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
