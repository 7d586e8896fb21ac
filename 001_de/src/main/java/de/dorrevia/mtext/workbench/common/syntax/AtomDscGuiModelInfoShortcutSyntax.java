package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.InsertionPoint;

/**
 * Syntax element for DSC GUI MODELINFO SHORTCUT atom.
 * This atom specifies the model info shortcut for this item.
 */
public final class AtomDscGuiModelInfoShortcutSyntax extends AtomMTextSyntax
{
  private String mShortcut;

  public AtomDscGuiModelInfoShortcutSyntax(ISyntaxElement parent, ISourceSnippet snippet, String shortcut)
  {
    // The tag is the bare class name without uniqueTagIdent(), so all instances share it, as with
    // the color and icon atoms.
    super(parent, snippet, MTextCommand.DSC, "AtomDscGuiModelInfoShortcutSyntax");
    mShortcut = shortcut;
    setInsertAt(InsertionPoint.SNIPPET_TOP);
    setSortOrder(-2);
  }

	String generateLine()
	{
		if (isEmpty())
		  return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC GUI MODELINFO SHORTCUT=");
    // The shortcut is appended without quoting or formatting, directly after the equals sign.
    result.append(mShortcut);
		return result.toString();
	}

  public String getShortcut()
  {
    return mShortcut;
  }

  public boolean isShortcutChanged(String shortcut)
  {
    // The comparison is null-safe. Two nulls are unchanged, and a null on one side only is a
    // change.
    if ((mShortcut == null && shortcut != null) || (mShortcut != null && !mShortcut.equals(shortcut)))
      return true;
    else
      return false;
  }

  public void setShortcut(String shortcut)
  {
    if (isShortcutChanged(shortcut))
    {
      // This runs only on a real change, so an equal shortcut raises no modification and no event.
      // The field is set before the snippet update and event.
      mShortcut = shortcut;
      modified();
      updateSnippet(true);
      // This must match the entry in PROPERTY_NAMES and the key in getPropertyValue.
      firePropertyChangeEvent(this, this, "shortcut");
    }
  }

	boolean isGlobalValue()
	{
		return true;
	}


	public Object getPropertyValue(String propertyName)
	{
		if ("shortcut".equals(propertyName))
			return toObject(getShortcut());
		else
			return null;
	}


	public void setPropertyValue(String propertyName, Object value)
	{
		// A non-String value throws ClassCastException. Other property names are ignored.
		if ("shortcut".equals(propertyName))
			setShortcut((String)value);
	}


	private static final String[] PROPERTY_NAMES = { "shortcut" };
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
