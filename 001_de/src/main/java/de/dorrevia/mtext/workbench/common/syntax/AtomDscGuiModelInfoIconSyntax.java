package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax element for DSC GUI MODELINFO ICON atom.
 * This atom specifies the model info icon for this item.
 */
public final class AtomDscGuiModelInfoIconSyntax extends AtomMTextSyntax
{
  private String mIconName;

  public AtomDscGuiModelInfoIconSyntax(ISyntaxElement parent, ISourceSnippet snippet, String iconName)
  {
    // The tag is the bare class name without uniqueTagIdent(), as in the color and shortcut atoms,
    // so all instances share it.
    super(parent, snippet, MTextCommand.DSC, "AtomDscGuiModelInfoIconSyntax");
    mIconName = iconName;
    setInsertAt(InsertionPoint.SNIPPET_TOP);
    setSortOrder(-2);
  }

	String generateLine()
	{
		if (isEmpty())
		  return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC GUI MODELINFO ICON=");
    // The icon name is appended as it stands, without formatApposString, unlike the StyleInfo
    // name.
    result.append(mIconName);
		return result.toString();
	}

  public String getIconName()
  {
    return mIconName;
  }

  public boolean isIconNameChanged(String iconName)
  {
    // The comparison is null-safe. Two nulls are unchanged, and a null on one side only is a
    // change.
    if ((mIconName == null && iconName != null) || (mIconName != null && !mIconName.equals(iconName)))
      return true;
    else
      return false;
  }

  public void setIconName(String iconName)
  {
    if (isIconNameChanged(iconName))
    {
      // This runs only on a real change, so an equal name raises no modification and no event. The
      // field is set before the snippet update and event.
      mIconName = iconName;
      modified();
      updateSnippet(true);
      // This must match the entry in PROPERTY_NAMES and the key in getPropertyValue.
      firePropertyChangeEvent(this, this, "iconName");
    }
  }

	boolean isGlobalValue()
	{
		return true;
	}


	public Object getPropertyValue(String propertyName)
	{
		if ("iconName".equals(propertyName))
			return toObject(getIconName());
		else
			return null;
	}


	public void setPropertyValue(String propertyName, Object value)
	{
		// A non-String value throws ClassCastException. Other property names are ignored.
		if ("iconName".equals(propertyName))
			setIconName((String)value);
	}


	private static final String[] PROPERTY_NAMES = { "iconName" };
	/**
	 * The single null entry means no category. The three arrays are parallel by index.
	 */
	private static final String[] PROPERTY_CATEGORIES = new String[1];
	private static final java.lang.Class[] PROPERTY_CLASSES = new java.lang.Class[] { String.class };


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
