package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for DSC GUI SPACE BEFORE syntax.
 */
public final class AtomDscGuiSpaceBeforeSyntax extends AtomMTextSyntax
{

	public AtomDscGuiSpaceBeforeSyntax(ISyntaxElement parent, ISourceSnippet snippet)
	{
		// The tag gets a uniqueTagIdent() suffix, unlike the model info atoms, which all share
		// their bare class name.
		super(parent, snippet, MTextCommand.DSC, "AtomDscGuiSpaceBeforeSyntax" + uniqueTagIdent());
	}

	String generateLine()
	{
		if (isEmpty())
		  return null;

		StringBuffer result = new StringBuffer();
		// The line is fixed. The atom carries no data, so the only other result is null for an
		// empty atom.
		result.append(".DSC GUI JEdInf: .SPC BEFORE");
		return result.toString();
	}

	boolean isGlobalValue()
	{
		return false;
	}


	public Object getPropertyValue(String propertyName)
	{
    // There are no properties, so every lookup yields null and every set below is ignored.
    return null;
	}


	public void setPropertyValue(String propertyName, Object value)
	{
	}


	/**
	 * Empty arrays keep the three parallel property lists at the same length, zero.
	 */
	private static final String[] PROPERTY_NAMES = {};
	private static final String[] PROPERTY_CATEGORIES = {};
	private static final java.lang.Class[] PROPERTY_CLASSES = {};


	/**
	 * Get the property names of the atom. The property name must have the same name as
	 * the value assigned by the getter/setter method and is used by this value as id.
	 * @return returns the array with the property names
	 */
	public String[] getPropertyNames()
	{
		return PROPERTY_NAMES;
	}


	/**
	 * Get the values assigned to the property for retrieving edit information
	 * @return returns an array of values, which correspond to the property names.
	 */
	public Class[] getPropertyClasses()
	{
		return PROPERTY_CLASSES;
	}


	/**
	 * Get the categories assigned to the property or null if this property has no category
	 * @return returns null or a category.
	 */
	public String[] getPropertyCategories()
	{
		return PROPERTY_CATEGORIES;
	}
}
