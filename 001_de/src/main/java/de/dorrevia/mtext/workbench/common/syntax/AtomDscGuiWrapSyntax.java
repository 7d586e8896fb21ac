package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for DSC GUI WRAP syntax.
 */
public final class AtomDscGuiWrapSyntax extends AtomMTextSyntax
{
	private int mWrapPosition;

	public AtomDscGuiWrapSyntax(ISyntaxElement parent, ISourceSnippet snippet, int wrapPosition)
	{
		// The uniqueTagIdent() suffix gives each instance its own tag, unlike the model info
		// atoms.
		super(parent, snippet, MTextCommand.DSC, "AtomDscGuiWrapSyntax" + uniqueTagIdent());
		mWrapPosition = wrapPosition;
	}

	String generateLine()
	{
		if (isEmpty())
		  return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC GUI WRAP");
    // Whatever ifGreaterZero returns for the position, given a space, is appended directly after
    // WRAP.
    result.append(ifGreaterZero(mWrapPosition, " "));
		return result.toString();
	}

  public int getWrapPosition()
  {
    return mWrapPosition;
  }

  public boolean isWrapPositionChanged(int wrapPosition)
  {
    // This is a plain int comparison; the position has no null or unset state.
    if (mWrapPosition != wrapPosition)
      return true;
    else
      return false;
  }

  public void setWrapPosition(int wrapPosition)
  {
    if (isWrapPositionChanged(wrapPosition))
    {
      // This runs only on a real change. The field is set before modified(), the snippet update
      // and the event, so each of them sees the new position.
      mWrapPosition = wrapPosition;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "wrapPosition");
    }
  }

	boolean isGlobalValue()
	{
		return false;
	}


	public Object getPropertyValue(String propertyName)
	{
		if ("wrapPosition".equals(propertyName))
			return toObject(getWrapPosition());
		else
			return null;
	}


	public void setPropertyValue(String propertyName, Object value)
	{
		// intValue converts the value because the property class is primitive int, where the
		// string atoms use a cast.
		if ("wrapPosition".equals(propertyName))
			setWrapPosition(intValue(value));
	}


	private static final String[] PROPERTY_NAMES = { "wrapPosition" };
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	/**
	 * The single null category entry means no category. The three arrays are parallel by index.
	 */
	private static final java.lang.Class[] PROPERTY_CLASSES = new java.lang.Class[] { int.class };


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
