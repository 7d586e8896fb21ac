package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * <p>
 * Definition of an atomar MTEXT img RADIOEND syntax.
 * </p>
 */
public final class AtomImgRadioEndSyntax extends AbstractImgSyntax
{
	/**
	 * @param parent the parent		  	
	 * @param snippet the snippet		
	 */
	public AtomImgRadioEndSyntax(ISyntaxElement parent, ISourceSnippet snippet)
	{
		super(parent, snippet, MTextCommand.IMG, "AtomImgRadioEndSyntax" + uniqueTagIdent());
		// The end marker is anchored at the snippet bottom. Sort order 1000 ranks it against other
		// elements placed there.
		setInsertAt(InsertionPoint.SNIPPET_BOTTOM);
		setSortOrder(1000);
	}
	
	/**
	 * Dependent on the data content of this element generate the m-text line for composing the source
	 * snippet (this is the way back which is used for writing <code>SourceSnippet</code>s back to disk).
	 * 
	 * @return the generated line, or null if this element is empty
	 */
	String generateLine()
	{
		if(isEmpty())
			return null;

		StringBuffer result = new StringBuffer();
		// The end marker takes no arguments, so the generated line is fixed text.
		result.append(".IMG RADIOEND");
		return result.toString();
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#isGlobalValue()
	 */
	boolean isGlobalValue()
	{
		return false;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyValue(java.lang.String)
	 */
	@Override
	public Object getPropertyValue(String propertyName)
	{
		// This element has no properties: every lookup yields null, and setPropertyValue ignores
		// all input.
		return null;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#setPropertyValue(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setPropertyValue(String propertyName, Object value)
	{
	}

	// property definitions
	
	/**
	 * The labels for the single property groups
	 */
	private final static String[] PROPERTY_NAMES = {};
	/**
	 * These are empty arrays rather than null, so code iterating the property definitions sees
	 * zero entries.
	 */
	private final static String[] PROPERTY_CATEGORIES = new String[0];
	private final static Class[] PROPERTY_CLASSES = {};

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyNames()
	 */
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}
	
	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyClasses()
	 */
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}

	/**
	 * @see de.dorrevia.mtext.workbench.common.syntax.AbstractSyntax#getPropertyCategories()
	 */
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}

}
