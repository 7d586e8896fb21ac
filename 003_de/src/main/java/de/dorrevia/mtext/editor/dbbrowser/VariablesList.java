package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.util.context.ContextException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * This class is a simple storage to variable parameters used for replacing
 * SQL parameters. Depending on the given call type in method <CODE>
 * readVariables</CODE> the values will be taken from mapping rules stored in 
 * different control sections.<BR>
 * To access the collection this class implements a Java collection like 
 * behaviour (<CODE>iterator()</CODE>).
 */
public class VariablesList {
  private ArrayList mVariables = null;
  
  /**
   * Reads the mapping variable rules as specified within section <I>aspect</I>
   * in case of <I>CallType.MDMS</I>, or section <I>variable</I> in case of
   * <I>CallType.MTEXT</I>.
   * <p>All entries of this section will be read as variables in the form<br>
   * <I>variable name</I> = <I>position</I><br>
   *  where <I>position</I> is either a one-based column index or the column
   * name.</p>
   */
  public static VariablesList readVariables(ControlDataReader reader,
                                            CallType callType) 
    throws IOException, ContextException {
    String[] section = getProperSection(callType);
    
    Iterator names = reader.getEntryNames(section);
    VariablesList result = new VariablesList();
    String name = null;
    String value = null;
    Variable variable = null;
    
    // Variables keep the order in which the reader returns the entry names.
    while (names.hasNext()) {
      name = names.next().toString();
      value = reader.getString(section, name);
      variable = new Variable(name);
      
      try {
        // Defines the field ID as an index:
        variable.setFieldID(Integer.parseInt(value) - 1);
      } catch(NumberFormatException except) {
        // Defines the field ID as name:
        variable.setFieldID(value);
      }
      
      result.add(variable);
    }

    return result;
  }
  
  /**
   * Determines the section name within a control file regarding the passed 
   * <I>callType</I>.
   */
  private static String[] getProperSection(CallType callType) throws IOException {
    // Compared by reference, so only these two constants are accepted; null or any other value
    // throws IOException.
    if (callType == CallType.MDMS) {
      return new String[] {"aspect"};
    } else if (callType == CallType.MTEXT) {
      return new String[] {"variable"};
    } else
      throw new IOException("Invalid call type specified.");
  }
  
  private VariablesList() {
    mVariables = new ArrayList();
  }
  
  protected void add(Variable variable) {
    mVariables.add(variable);
  }
  
  /**
   * Gets the colleted elements of type <I>Variable</I>.
   */
  public Iterator iterator() {
    return mVariables.iterator();
  }

  /**
   * Converts the information about all variables including its values into
   * a properties object, which can be used to pass multiple variables at ones.
   */
  public Properties getAsProperties() {
    return getAsProperties(new Properties());
  }

  /**
   * Converts the information about all variables including its values into
   * a properties object, which can be used to pass multiple variables at ones.
   *@param result is the properties object to fill
   */
  public Properties getAsProperties(Properties result) {
    // Entries already in result are kept unless a variable has the same name, and a later variable
    // overwrites an earlier one of the same name.
    Iterator variables = mVariables.iterator();
    
    while (variables.hasNext()) {
      Variable variable = (Variable)variables.next();      
      // Every variable needs a value by now, because Properties.setProperty throws
      // NullPointerException on a null value.
      result.setProperty(variable.getName(), variable.getValue());
    }
    
    return result;
  }
}
