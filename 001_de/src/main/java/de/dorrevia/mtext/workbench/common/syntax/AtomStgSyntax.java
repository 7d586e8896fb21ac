package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * MText -STG syntax element.
 */
public class AtomStgSyntax extends AbstractSetSyntax
{
  /**
   * Property names of "from" property of a substring syntax.
   */
  private static final String FROM_PROPERTY = "from";

  /**
   * Property names of "length" property of a substring syntax.
   */
  private static final String LENGTH_PROPERTY = "length";

  /**
   * The "from" value of the substring.
   */
  private String mFrom;

  /**
   * The "length" value of the substring.
   */
  private String mLength;

  /**
   * Constructor.
   * 
   * @param parent
   *          the parent syntax element
   * @param snippet
   *          the source that has this command
   * @param variableName
   *          variable name option
   * @param expression
   *          content of this command
   * @param from
   *          from substring parameter
   * @param length
   *          length substring parameter
   */
  public AtomStgSyntax(final ISyntaxElement parent, final ISourceSnippet snippet,
      final VariableName variableName, final String from, final String length, final String expression)
  {
    // The variable name and expression are held by AbstractSetSyntax. Only the substring bounds
    // are kept here, as unparsed strings.
    super(parent, snippet, MTextCommand.STG, variableName, expression);
    mFrom = from;
    mLength = length;
  }

  /**
   * Generates the content of the command represented by this syntax element.
   * 
   * @return generated string snippet
   */
  @Override
  String generateLine()
  {
    // No empty check is made here. All four parts are appended as stored, in the order variable,
    // from, length, expression. For example, variable v, from 1, length 3 and expression e give
    // "<opcode> v,1,3,e".
    final StringBuffer line = new StringBuffer(getOperationCode().toString());
    line.append(" ");
    line.append(getVariableName().toMTextString());
    line.append(",");
    line.append(mFrom);
    line.append(",");
    line.append(mLength);
    line.append(",");
    line.append(getExpression());
    return line.toString();
  }

  /**
   * get the "from" value.
   * 
   * @return the "from" value
   */
  public String getFrom()
  {
    return mFrom;
  }

  /**
   * Get the "from" value as integer.
   * 
   * @return the "from" value
   */
  public Integer getFromValue()
  {
    try
    {
      // Integer.decode also accepts hex and octal forms: "0x10" gives 16, "010" gives 8 and "-5"
      // gives -5. Non-numeric text such as "n+1" gives null.
      return Integer.decode(mFrom);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * Set the "from" value.
   * 
   * @param value
   *          the new "from" value
   */
  public void setFrom(final String value)
  {
    // Only modified() and updateSnippet(true) run on a change. No property change event is fired
    // here.
    if (mFrom == null || !mFrom.equals(value))
    {
      mFrom = value;
      modified();
      updateSnippet(true);
    }

  }

  /**
   * Set the "from" value.
   * 
   * @param value
   *          the new "from" value
   */
  public void setFrom(final int value)
  {
    setFrom(Integer.toString(value));
  }

  /**
   * Get the "length" value.
   * 
   * @return the "length" value
   */
  public Integer getLengthValue()
  {
    try
    {
      return Integer.decode(mLength);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /**
   * Set the "length" value.
   * 
   * @param value
   *          the new "length" value
   */
  public void setLength(final String value)
  {
    if (mLength == null || !mLength.equals(value))
    {
      mLength = value;
      modified();
      updateSnippet(true);
    }

  }

  /**
   * Set the "length" value.
   * 
   * @param value
   *          the new "length" value
   */
  public void setLength(final int value)
  {
    setLength(Integer.toString(value));
  }

  /**
   * get the "length" value as a string.
   * 
   * @return the "length" value
   */
  public String getLength()
  {
    return mLength;
  }

  @Override
  public Object getPropertyValue(final String propertyName)
  {
    if (LENGTH_PROPERTY.equals(propertyName))
    {
      final Integer value = getLengthValue();
      // A value that decodes is returned as an Integer; anything else is returned as the raw
      // string.
      return (value == null) ? getLength() : value;
    }
    if (FROM_PROPERTY.equals(propertyName))
    {
      final Integer value = getFromValue();
      return (value == null) ? getFrom() : value;
    }
    return super.getPropertyValue(propertyName);
  }

  @Override
  public void setPropertyValue(final String propertyName, final Object value)
  {
    if (LENGTH_PROPERTY.equals(propertyName))
    {
      // Any value is stored through toString(), so an Integer 5 becomes "5".
      setLength(value.toString());
    }
    else if (FROM_PROPERTY.equals(propertyName))
    {
      setFrom(value.toString());
    }
    else
    {
      super.setPropertyValue(propertyName, value);
    }
  }

  private static final String[] PROPERTY_NAMES =
  { FROM_PROPERTY, LENGTH_PROPERTY };

  @Override
  public String[] getPropertyNames()
  {
    // These names are appended after those of AbstractSetSyntax. The order from, length must stay
    // in step with getPropertyClasses and getPropertyCategories.
    final String[] prev = super.getPropertyNames();
    final String[] result = new String[prev.length + PROPERTY_NAMES.length];
    System.arraycopy(prev, 0, result, 0, prev.length);
    for (int i = 0; i < PROPERTY_NAMES.length; i++)
    {
      result[prev.length + i] = PROPERTY_NAMES[i];
    }
    return result;
  }

  @Override
  public Class[] getPropertyClasses()
  {
    final Class[] prev = super.getPropertyClasses();
    final Class[] result = new Class[prev.length + PROPERTY_NAMES.length];
    System.arraycopy(prev, 0, result, 0, prev.length);
    // The class follows the current content: "12" yields Integer, while "n+1" yields String. Index
    // prev.length is from and prev.length + 1 is length.
    result[prev.length] = (getFromValue() == null) ? String.class : Integer.class;
    result[prev.length + 1] = (getLengthValue() == null) ? String.class : Integer.class;
    return result;
  }

  /**
   * There is one category per entry in PROPERTY_NAMES, in the same order.
   */
  private static final String[] PROPERTY_CATEGORIES =
  { "substring", "substring" };

  @Override
  public String[] getPropertyCategories()
  {
    final String[] prev = super.getPropertyCategories();
    final String[] result = new String[prev.length + PROPERTY_CATEGORIES.length];
    System.arraycopy(prev, 0, result, 0, prev.length);
    for (int i = 0; i < PROPERTY_CATEGORIES.length; i++)
    {
      result[prev.length + i] = PROPERTY_CATEGORIES[i];
    }
    return result;
  }

}
