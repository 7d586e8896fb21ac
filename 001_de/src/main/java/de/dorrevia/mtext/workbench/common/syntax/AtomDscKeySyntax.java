package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Atom for MText DSC KEY directive.
 */
public final class AtomDscKeySyntax extends AtomMTextSyntax
{
  private String mValue;

  /**
   * Constructor.
   *
   * @param parent          the parent
   * @param snippet         the snippet
   * @param value           the value.
   */
  public AtomDscKeySyntax(ISyntaxElement parent, ISourceSnippet snippet, String value)
  {
    // The uniqueTagIdent() suffix gives each instance its own tag, unlike the model info atoms,
    // which share their class name.
    super(parent, snippet, MTextCommand.DSC, "AtomDscKeySyntax" + uniqueTagIdent());
    // The value is stored directly, so construction raises no modification and no change event.
    mValue = value;
  }

  String generateLine()
  {
    if (isEmpty())
      return null;

    StringBuffer result = new StringBuffer();
    result.append(".DSC KEY ");
    // The value is appended verbatim after the keyword, without quoting or formatApposString.
    result.append(mValue);
    return result.toString();
  }


  /**
   * Get the value.
   *
   * @return returns the value
   */
  public String getValue()
  {
    return mValue;
  }

  /**
   * Check if the value changed due to the assign of a given value.
   * @param value the value to be assigned.
   * @return returns true if changed
   */
  public boolean isValueChanged(String value)
  {
    // The comparison is null-safe. Two nulls are unchanged, and a null on one side only is a
    // change.
    if ((mValue == null && value != null) || (mValue != null && !mValue.equals(value)))
      return true;
    else
      return false;
  }
  /**
   * Set the value.
   *
   * @param value the new value
   */
  public void setValue(String value)
  {
    if (isValueChanged(value))
    {
      // This runs only on a real change, so assigning an equal value raises no modification and no
      // event. The field is set before the snippet update and event.
      mValue = value;
      modified();
      updateSnippet(true);
      // This must match the "value" entry in PROPERTY_NAMES and the key in getPropertyValue.
      firePropertyChangeEvent(this, this, "value");
    }
  }

  boolean isGlobalValue()
  {
    return false;
  }


  public Object getPropertyValue(String propertyName)
  {
    if ("value".equals(propertyName))
      return toObject(getValue());
    else
      return null;
  }


  public void setPropertyValue(String propertyName, Object value)
  {
    // A non-String value throws ClassCastException. Other property names are ignored.
    if ("value".equals(propertyName))
      setValue((String)value);
  }


  private static final String[] PROPERTY_NAMES = {"value"};
  /**
   * The single null entry means no category. The three arrays are parallel by index.
   */
  private static final String[] PROPERTY_CATEGORIES = new String[1];
  private static final java.lang.Class[] PROPERTY_CLASSES = new java.lang.Class[]{String.class};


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
