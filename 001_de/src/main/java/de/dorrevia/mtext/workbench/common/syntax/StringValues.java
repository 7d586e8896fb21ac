package de.dorrevia.mtext.workbench.common.syntax;

//-----------------------------------------------------------------------------
/** Implements a small wrapper for array value.
 * 
 */
public class StringValues extends Values
  {
  //---------------------------------------------------------------------------
  /** Creates a new instance of this wrapper.
   * 
   * @param values The array containing the string values
   */
  public StringValues(Object[] values)
  	{
  	super(values);
  	}
  
  //---------------------------------------------------------------------------
  @Override
  protected String format(Object value)
    {
    // Elements that are not strings throw ClassCastException. Null becomes an empty string.
    String text = (String)value; 
    if (text == null)
      return "";
    
    // Only a plain space triggers quoting: "a b" becomes 'a b'. The text itself is not altered.
    if (text.indexOf(' ') > -1)
      return '\'' + text + '\'';
    
    return text;
    }
  
  //---------------------------------------------------------------------------
  /** Returns the value at the specified position or <code>null</code>, if the 
   * specified index is invalid.
   * 
   * @param index The index pointing to the desired item
   * @return The desired item at the specified position or <code>null</code>, if
   * there is no item at the specified index position.
   */
  public String getString(int index)
    {
    // Throws ClassCastException if the stored element is not a String.
    return (String)get(index);
    }
  
  }
