package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax element for DSC GUI MODELINFO COLOR atom.
 * This atom specifies the model info color for this item.
 */
public final class AtomDscGuiModelInfoColorSyntax extends AtomMTextSyntax
{
	private Color mColor;

	public AtomDscGuiModelInfoColorSyntax(ISyntaxElement parent, ISourceSnippet snippet, Color color)
	{
		// Unlike the wrap, key and lib atoms, the tag is the bare class name with no
		// uniqueTagIdent() suffix, so every instance of this class shares one tag. The icon and
		// shortcut atoms also use SNIPPET_TOP and sort order -2.
		super(parent, snippet, MTextCommand.DSC, "AtomDscGuiModelInfoColorSyntax");
		mColor = color;
		setInsertAt(InsertionPoint.SNIPPET_TOP);
		setSortOrder(-2);
	}

	String generateLine()
	{
		if (isEmpty())
		  return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC GUI MODELINFO Color=");
		result.append(formatColor(mColor, ""));
		return result.toString();
	}

  public Color getColor()
  {
    return mColor;
  }

  public boolean isColorChanged(Color color)
  {
    // The comparison is null-safe. Two nulls count as unchanged, and a null on one side only
    // counts as changed.
    if ((mColor == null && color != null) || (mColor != null && !mColor.equals(color)))
      return true;
    else
      return false;
  }

  public void setColor(Color color)
  {
    if (isColorChanged(color))
    {
      // This runs only on a real change, so setting an equal color fires no event. The field is
      // assigned first, so every following call sees the new color.
      mColor = color;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "color");
    }
  }

	boolean isGlobalValue()
	{
		return true;
	}


	public Object getPropertyValue(String propertyName)
	{
		if ("color".equals(propertyName))
			return toObject(getColor());
		else
			return null;
	}


	public void setPropertyValue(String propertyName, Object value)
	{
		// A value that is neither a Color nor null throws ClassCastException. Unknown property
		// names are ignored.
		if ("color".equals(propertyName))
			setColor((Color)value);
	}


	private static final String[] PROPERTY_NAMES = { "color" };
	/**
	 * This holds one null entry, meaning the single property has no category. Its length must
	 * match PROPERTY_NAMES.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final java.lang.Class[] PROPERTY_CLASSES = new java.lang.Class[] { Color.class };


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
