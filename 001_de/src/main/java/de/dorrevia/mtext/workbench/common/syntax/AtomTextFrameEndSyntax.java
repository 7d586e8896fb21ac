/*
 * Emits the fixed .TEXTFRAME END line and has no properties of its own. The constructor places it
 * at the bottom of its snippet with the largest sort order. generateLine then returns the same
 * text each time unless the element is empty.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Classe synthaxique implémentant l'élément .TEXTFRAME END.
 *
 */
public final class AtomTextFrameEndSyntax extends AtomMTextSyntax
{
	public AtomTextFrameEndSyntax(ISyntaxElement parent, ISourceSnippet snippet)
	{
		// The element shares the TEXTFRAME command, and only the emitted text marks it as the end.
		// Integer.MAX_VALUE is the largest int, so no other element can get a higher sort order.
		super(parent, snippet, MTextCommand.TEXTFRAME, "AtomTextFrameEndSyntax" + uniqueTagIdent());
		setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
		setSortOrder(Integer.MAX_VALUE);
	}

	String generateLine()
	{
		if (isEmpty())
		{
			return null;
		}
		StringBuffer result = new StringBuffer();
		result.append(".TEXTFRAME END");
		return result.toString();
	}

	boolean isGlobalValue()
	{
		return false;
	}
	
	public Object getPropertyValue(String propertyName)
	{
		// With no properties, every name reads as null and every write is ignored.
		return null;
	}

	public void setPropertyValue(String propertyName, Object value)
	{
	}

	private final static String[] PROPERTY_NAMES = new String[]
		{
		};

	private final static String[] PROPERTY_CATEGORIES = new String[]
		{
		};

	private final static Class[] PROPERTY_CLASSES = new Class[]
		{
		};

	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}

	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
