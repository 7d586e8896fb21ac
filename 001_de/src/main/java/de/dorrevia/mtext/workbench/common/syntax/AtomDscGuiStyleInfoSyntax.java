/*
 * Holds one DSC GUI StyleInfo directive: a required name, an optional display name, a visibility
 * flag and three optional Boolean switches, which generateLine turns into one source line. Each
 * property has a getter, a change test and a setter. A setter acts only when its change test
 * reports a difference; it then calls modified(), refreshes the snippet and fires a
 * property-change event named after the property. getPropertyValue and setPropertyValue dispatch
 * on the same strings that PROPERTY_NAMES lists.
 */
package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Syntax element for DSC GUI StyleInfo.
 */
public final class AtomDscGuiStyleInfoSyntax extends AtomMTextSyntax
{
  private String mName;
  private String mDisplayName;
  private boolean mVisible;
  /**
   * Unlike mVisible, these three are Boolean objects, so each can hold null as well as true or
   * false; isSet in generateLine decides whether each is written.
   */
  private Boolean mApplyFont;
  private Boolean mApplyColor;
  private Boolean mInline;

  public AtomDscGuiStyleInfoSyntax(ISyntaxElement parent, ISourceSnippet snippet, String name, String displayName,
                                   boolean visible, Boolean applyFont, Boolean applyColor, Boolean inline)
  {
    super(parent, snippet, MTextCommand.DSC, "AtomDscGuiStyleInfoSyntax" + uniqueTagIdent());
    mName = name;
    mDisplayName = displayName;
    mVisible = visible;
    mApplyFont = applyFont;
    mApplyColor = applyColor;
    mInline = inline;
  }

	/**
	 * The name always comes first and the optional attributes follow in a fixed order. For
	 * example, with a display name set, visible false and the three switches unset, the result is
	 * ".DSC GUI StyleInfo " plus the formatted name, then " DisplayName=" plus the formatted
	 * display name, then " Visible=false".
	 */
	String generateLine()
	{
		if (isEmpty())
		  return null;

		StringBuffer result = new StringBuffer();
		result.append(".DSC GUI StyleInfo ");
    result.append(formatApposString(mName));
    result.append(isSet(mDisplayName) ? (" DisplayName=" + formatApposString(mDisplayName)) : "");
    // Only a false visibility is written, so a true value leaves the attribute out of the line.
    result.append(!mVisible ? " Visible=false" : "");
    // String concatenation prints the Boolean as "true" or "false".
    result.append(isSet(mApplyFont) ? (" applyFont=" + mApplyFont) : "");
    result.append(isSet(mApplyColor) ? (" applyColor=" + mApplyColor) : "");
    result.append(isSet(mInline) ? (" inline=" + mInline) : "");
		return result.toString();
	}

  public String getName()
  {
    return mName;
  }

  public boolean isNameChanged(String name)
  {
    // This comparison handles null: a change means one side is null and the other is not, or both
    // are non-null and unequal. Two nulls count as unchanged.
    if ((mName == null && name != null) || (mName != null && !mName.equals(name)))
      return true;
    else
      return false;
  }

  public void setName(String name)
  {
    if (isNameChanged(name))
    {
      mName = name;
      // These steps run only after the field holds the new value, so anything that regenerates the
      // snippet or handles the event sees the new value.
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "name");
    }
  }

  public String getDisplayName()
  {
    return mDisplayName;
  }

  public boolean isDisplayNameChanged(String displayName)
  {
    if ((mDisplayName == null && displayName != null) || (mDisplayName != null && !mDisplayName.equals(displayName)))
      return true;
    else
      return false;
  }

  public void setDisplayName(String displayName)
  {
    if (isDisplayNameChanged(displayName))
    {
      mDisplayName = displayName;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "displayName");
    }
  }

  public boolean isVisible()
  {
    return mVisible;
  }

  public boolean isVisibleChanged(boolean visible)
  {
    // XOR of two booleans is true exactly when they differ.
    return mVisible ^ visible;
  }

  public void setVisible(boolean visible)
  {
    if (isVisibleChanged(visible))
    {
      mVisible = visible;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "visible");
    }
  }

  public Boolean getApplyFont()
  {
    return mApplyFont;
  }

  public boolean isApplyFontChanged(Boolean applyFont)
  {
    if ((mApplyFont == null && applyFont != null) || (mApplyFont != null && !mApplyFont.equals(applyFont)))
      return true;
    else
      return false;
  }

  public void setApplyFont(Boolean applyFont)
  {
    if (isApplyFontChanged(applyFont))
    {
      mApplyFont = applyFont;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "applyFont");
    }
  }

  public Boolean getApplyColor()
  {
    return mApplyColor;
  }

  public boolean isApplyColorChanged(Boolean applyColor)
  {
    if ((mApplyColor == null && applyColor != null) || (mApplyColor != null && !mApplyColor.equals(applyColor)))
      return true;
    else
      return false;
  }

  public void setApplyColor(Boolean applyColor)
  {
    if (isApplyColorChanged(applyColor))
    {
      mApplyColor = applyColor;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "applyColor");
    }
  }

  public Boolean getInline()
  {
    return mInline;
  }

  public boolean isInlineChanged(Boolean inline)
  {
    if ((mInline == null && inline != null) || (mInline != null && !mInline.equals(inline)))
      return true;
    else
      return false;
  }

  public void setInline(Boolean inline)
  {
    if (isInlineChanged(inline))
    {
      mInline = inline;
      modified();
      updateSnippet(true);
      firePropertyChangeEvent(this, this, "inline");
    }
  }

	boolean isGlobalValue()
	{
		return false;
	}


	public Object getPropertyValue(String propertyName)
	{
		if ("name".equals(propertyName))
			return toObject(getName());
		else if ("displayName".equals(propertyName))
			return toObject(getDisplayName());
		else if ("visible".equals(propertyName))
			return toObject(isVisible());
		else if ("applyFont".equals(propertyName))
			return toObject(getApplyFont());
		else if ("applyColor".equals(propertyName))
			return toObject(getApplyColor());
		else if ("inline".equals(propertyName))
			return toObject(getInline());
		else
			return null;
	}


	/**
	 * These are separate ifs rather than else-ifs. Because the names are distinct, at most one
	 * branch runs, and an unknown name is ignored. A value of the wrong type makes the cast throw
	 * ClassCastException.
	 */
	public void setPropertyValue(String propertyName, Object value)
	{
		if ("name".equals(propertyName))
			setName((String)value);
		if ("displayName".equals(propertyName))
			setDisplayName((String)value);
   	// visible goes through booleanValue because the field is primitive. The Boolean properties are
   	// cast directly, so a null value is passed through to them.
   	if ("visible".equals(propertyName))
			setVisible(booleanValue(value));
		if ("applyFont".equals(propertyName))
			setApplyFont((Boolean)value);
		if ("applyColor".equals(propertyName))
			setApplyColor((Boolean)value);
		if ("inline".equals(propertyName))
			setInline((Boolean)value);
	}


	/**
	 * Entries line up by index with PROPERTY_CLASSES and PROPERTY_CATEGORIES. All six categories
	 * are null, so no property has a category.
	 */
	private static final String[] PROPERTY_NAMES = { "name", "displayName", "visible", "applyFont", "applyColor", "inline" };
	private static final String[] PROPERTY_CATEGORIES = new String[6];
	/**
	 * boolean.class for "visible" matches the primitive field, while the three switches use
	 * Boolean.class.
	 */
	private static final java.lang.Class[] PROPERTY_CLASSES = new java.lang.Class[]
        { String.class, String.class, boolean.class, Boolean.class, Boolean.class, Boolean.class };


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
