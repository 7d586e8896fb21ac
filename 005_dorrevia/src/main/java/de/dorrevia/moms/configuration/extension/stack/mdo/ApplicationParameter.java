/*
 * Holds one named configuration parameter as strings: a value, an optional default value, a
 * PARAM_TYPE for each, and the Java class the value is meant to have. The three constructors fill
 * progressively more fields. The two-argument form fixes the type to CONSTANT and the data type to
 * String, and the four-argument form leaves the default value and default type null. The
 * isConstant/isRuntime/isMoms checks look only at the main type, never at the default type, and
 * hasDefaultValue treats a null default and a zero-length one alike as absent.
 */
package de.dorrevia.moms.configuration.extension.stack.mdo;

import java.io.Serializable;

public class ApplicationParameter implements Serializable
{
  private static final long serialVersionUID = 630L;
  private String parameterName = null;
  private String parameterValue = null; //"special value" for "not set" is: NULL!
  private String parameterDefaultValue = null;
  private PARAM_TYPE parameterType;
  private PARAM_TYPE parameterDefaultType;
  /**
   * Only the two shorter constructors and setDataType set this class; nothing here checks that the
   * string value can be converted to it.
   */
  private Class<?> dataType;
  
  public enum PARAM_TYPE {
    CONSTANT,
    MOMS,
    RUNTIME
  }

  // constant String parameter
  public ApplicationParameter(String parameterName, String parameterValue)
  {
    this.parameterName = parameterName;
    this.parameterValue = parameterValue;
    this.parameterType = PARAM_TYPE.CONSTANT;
    this.dataType = String.class;    
  }

  // parameter without default value and default type
  public ApplicationParameter(String parameterName, String parameterValue, PARAM_TYPE parameterType, Class<?> dataType)
  {
    this.parameterName = parameterName;
    this.parameterValue = parameterValue;
    this.parameterType = parameterType;
    this.dataType = dataType;
  }
  
  public ApplicationParameter(String parameterName, String parameterValue, String parameterDefaultValue, PARAM_TYPE parameterType, PARAM_TYPE parameterDefaultType, Class<?> dataType)
  {
    this.parameterName = parameterName;
    this.parameterValue = parameterValue;
    this.parameterDefaultValue = parameterDefaultValue;
    this.parameterType = parameterType;
    this.parameterDefaultType = parameterDefaultType;
    this.dataType = dataType;
  }

  private boolean isParameterType(PARAM_TYPE parameterType)
  {
    // The argument is always a non-null enum constant from the three checks below, so a null
    // stored type simply yields false rather than throwing.
    return parameterType.equals(this.parameterType);
  }
  
  public boolean isConstantParameter()
  {
    return isParameterType(ApplicationParameter.PARAM_TYPE.CONSTANT);
  }
  
  public boolean isRuntimeParameter()
  {
    return isParameterType(ApplicationParameter.PARAM_TYPE.RUNTIME);
  }
  
  public boolean isMomsParameter()
  {
    return isParameterType(ApplicationParameter.PARAM_TYPE.MOMS);
  }

  public boolean hasDefaultValue()
  {
    // A default of length zero counts as no default, the same as null, so callers cannot tell the
    // two apart through this method.
    return parameterDefaultValue != null 
            && parameterDefaultValue.length() > 0;
  }

  public String getParameterName()
  {
    return parameterName;
  }

  public String getParameterValue()
  {
    return parameterValue;
  }

  public String getParameterDefaultValue()
  {
    return parameterDefaultValue;
  }

  public PARAM_TYPE getParameterType()
  {
    return parameterType;
  }

  public PARAM_TYPE getParameterDefaultType()
  {
    return parameterDefaultType;
  }

  public Class<?> getDataType()
  {
    return dataType;
  }

  public void setParameterName(String parameterName)
  {
    this.parameterName = parameterName;
  }

  public void setParameterValue(String parameterValue)
  {
    this.parameterValue = parameterValue;
  }

  public void setParameterDefaultValue(String parameterDefaultValue)
  {
    this.parameterDefaultValue = parameterDefaultValue;
  }

  public void setParameterType(PARAM_TYPE parameterType)
  {
    this.parameterType = parameterType;
  }

  public void setParameterDefaultType(PARAM_TYPE parameterDefaultType)
  {
    this.parameterDefaultType = parameterDefaultType;
  }

  public void setDataType(Class<?> dataType)
  {
    this.dataType = dataType;
  }
}
