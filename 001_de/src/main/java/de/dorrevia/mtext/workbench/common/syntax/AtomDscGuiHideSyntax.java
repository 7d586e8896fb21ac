/*
 * Represents the parameterless global line '.DSC GUI HIDE'. It shares the global .DSC setup of a
 * fixed tag name, insertion at the top of the snippet with sort order -2 and isGlobalValue true,
 * and its property interface is empty, so the line text never varies while the atom is not empty.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax .DSC GUI HIDE<br>
 * This is a global .DSC atom.
 */

public final class AtomDscGuiHideSyntax extends AtomMTextSyntax
{
	public AtomDscGuiHideSyntax(ISyntaxElement parent, ISourceSnippet snippet)
	{
		super(parent, snippet, MTextCommand.DSC, "AtomDscGuiHideSyntax");

		setInsertAt(InsertionPoint.SNIPPET_TOP);
		setSortOrder(-2);
	}

	@Override
	String generateLine()
	{
		// An empty atom yields null instead of the fixed text; this is the only way the output of
		// this atom can differ.
		if (isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC GUI HIDE");

		return result.toString();
	}

	@Override
	boolean isGlobalValue()
	{
		return true;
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
