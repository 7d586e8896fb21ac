package de.dorrevia.mtext.editor.dbbrowser;

/**
 * Variables are used to set values as parameters for SQL statements processed.
 * A variable consits of a <I>name</I>, a <I>fieldID</I> which the record field
 * from an SQL statement is used as value, and optionally a fixed value.<BR>
 * The <I>fieldID</I> will be used identify fields by name, or alternatively 
 * by position (index, zero-based) in the result set pointed to by the SQL
 * statement.
 */
public class Variable {
  private String mName = null;
  /**
   * Holds either a String name or an Integer index; QueryResultTableModel.getColumnIndex tells
   * them apart by checking for Integer.
   */
  private Object mFieldID = null;
  /**
   * Stays null until setValue is called.
   */
  private String mValue = null;
  
  /**
   *
   *@param name the name of the variable - see class description
   */
  public Variable(String name) {
    mName = name;
  }
  
  /**
   * The identifier of the field used from an SQL statement, result data only.
   */
  public void setFieldID(String fieldName) {
    mFieldID = fieldName;
  }
  
  /**
   * The position (zero-based field index) of the value used from an SQL 
   * statement, result data only.
   */
  public void setFieldID(int fieldIndex) {
    // Autoboxed to Integer, which is the type getColumnIndex treats as a position.
    mFieldID = fieldIndex;
  }
  
  /**
   * The value for a variable as a plain text.
   */
  public void setValue(String value) {
    mValue = value;
  }
  
  /**
   * The name of the variable.
   */
  public String getName() {
    return mName;
  }
  
  /**
   * Either the string or integer value which can be used to identify the 
   * record's field data.
   */
  public Object getFieldID() {
    return mFieldID;
  }
  
  /**
   * The plain value which will be used as value for the variable with a given
   * name.
   */
  public String getValue() {
    return mValue;
  }
}
