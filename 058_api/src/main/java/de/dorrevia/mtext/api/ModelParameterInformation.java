package de.dorrevia.mtext.api;

import java.util.List;

/**
 * Supplies information about a model parameter.
 *
 */
public interface ModelParameterInformation {

   /**
    * Returns the name of the model parameter.
    * @return parameter name
    */
   public String getName();
   
   /**
    * Returns the descriptive comment of the model parameter.
    * @return parameter comment
    */
   public String getComment();
   
   /**
    * Returns the data type of the model parameter.
    * @return parameter type
    */
   public Class getType();
   
   /**
    * Returns the list of allowed parameter values.
    * @return values list (<code>null</code> if all values are allowed)
    */
   public List getAllowedValues();
   
   /**
    * Returns <code>true</code> if all parameter values are allowed.
    * If this method returns <code>true</code>, then {@link #getAllowedValues}
    * returns <code>null</code>.
    * @return <code>true</code> if all parameter values are allowed
    */
   public boolean isAllValuesAllowed();
   
   /**
    * Returns <code>true</code> if the model parameter is mandatory.
    * @return <code>true</code> if the model parameter is mandatory
    */
   public boolean isMandatory();
   
   /**
    * Returns the maximum length of the returned string parameter values.
    * The length is only defined for string parameters. Otherwise the
    * return value is -1.
    * @return maximum length of a parameter value or -1 for a non-string parameter
    */
   public int getMaxStringLength();
}
