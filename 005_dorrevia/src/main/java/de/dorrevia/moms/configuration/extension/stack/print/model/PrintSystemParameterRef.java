/*
 * Describes how one print system parameter gets its value: the target parameter name, a parameter
 * type held both as a raw string and as a ParameterType enum, a source parameter name and a
 * default value. Neither type field is derived from the other here. Setting the string clears the
 * enum, so the string must be set first and the enum after it, or getParameterTypeE returns null.
 */
package de.dorrevia.moms.configuration.extension.stack.print.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;

/**
 * This class describes configuration for a printSystemParameter
 */
public class PrintSystemParameterRef extends Node implements Serializable
{
  public static enum ParameterType {MOMS, RUNTIME, CONSTANT};

  @Override
  public String toString()
  {
    // The enum form parameterTypeE is left out, so two objects that differ only in it print the
    // same.
    return "PrintSystemParameterRef [printSystemParameterName=" + printSystemParameterName + ", parameterType="
        + parameterType + ", parameterName=" + parameterName + ", defaultValue=" + defaultValue + "]";
  }

  private static final long serialVersionUID = 1L;

  private String printSystemParameterName;

  public String getPrintSystemParameterName()
  {
    return printSystemParameterName;
  }

  public void setPrintSystemParameterName(String printSystemParameterName)
  {
    this.printSystemParameterName = printSystemParameterName;
  }

  public String getParameterType()
  {
    return parameterType;
  }

  public void setParameterType(String parameterType)
  {
    this.parameterType = parameterType;
    // Clearing the enum keeps a stale enum from outliving a new string type; whoever fills the
    // enum has to do so after this call.
    this.parameterTypeE = null;
  }

  public String getParameterName()
  {
    return parameterName;
  }

  public void setParameterName(String parameterName)
  {
    this.parameterName = parameterName;
  }

  public String getDefaultValue()
  {
    return defaultValue;
  }

  public void setDefaultValue(String defaultValue)
  {
    this.defaultValue = defaultValue;
  }



  private String parameterType;
  private String parameterName;
  private String defaultValue;
  private ParameterType parameterTypeE;

  /**
   * method delivers the type of the parameter
   * 
   * @return
   */
  public ParameterType getParameterTypeE()
  {
    // Returns null until setParameterTypeE runs, and again after any later setParameterType.
    return parameterTypeE;
  }

  /**
   * Defines the type of the parameter
   * 
   * @param parameterType
   */
  public void setParameterTypeE(ParameterType parameterType)
  {
    this.parameterTypeE = parameterType;
  }

}
