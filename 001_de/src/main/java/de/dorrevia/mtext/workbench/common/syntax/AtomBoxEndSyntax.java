/*
 * Models the fixed .BOX END command line, which has no editable values. It has no properties: all
 * three property arrays are empty, getPropertyValue answers null for every name, and
 * setPropertyValue does nothing.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public final class AtomBoxEndSyntax extends AtomMTextSyntax
{
	//
	// -- Construction --------------------------------------------------------
	//
	public AtomBoxEndSyntax(ISyntaxElement parent, ISourceSnippet sourceSnippet)
	{
		super(parent, sourceSnippet, MTextCommand.BOX, "AtomBoxEndSyntax" + uniqueTagIdent());
	}

	@Override
	String generateLine()
	{
		if (isEmpty())
			return null;

		// Always yields ".BOX END" once isEmpty() is false; otherwise the method returns null.
		StringBuffer result = new StringBuffer();
		result.append(".BOX");
		result.append(" END");
		return result.toString();
	}

	//
	// -- Overrides --------------------------------
	//
	@Override
	boolean isGlobalValue()
	{
		return false;
	}

	@Override
	public Object getPropertyValue(String name)
	{
		return null;
	}

	/**
	 * With no fields to change, no modified, snippet or event step runs here.
	 */
	@Override
	public void setPropertyValue(String name, Object value)
	{
	}

	//
	// -- Static fields -------------------------
	//
	private static final String[] PROPERTY_NAMES = new String[] 
		{
		};

	/**
	 * Zero-length, matching PROPERTY_NAMES and PROPERTY_CLASSES, so callers see zero properties in
	 * every array.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[] 
		{
		};

	private static final Class<?>[] PROPERTY_CLASSES = new Class[] 
		{
		};

	@Override
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	@Override
	public Class<?>[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	@Override
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
