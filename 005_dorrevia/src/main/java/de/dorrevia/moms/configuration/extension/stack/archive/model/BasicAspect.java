package de.dorrevia.moms.configuration.extension.stack.archive.model;

import java.io.Serializable;
import java.util.List;

/**
 * <p>Object with content of a BasicAspect.<br>
 * </p>
 */


public class BasicAspect extends BasicAspectDefault implements Serializable  {
	
	private static final long serialVersionUID = 1L;

	// Key of origin of parameter
	public static String KEY_OF_MOMS_PARAMETER = "M/OMS-Parameter";
	public static String KEY_OF_RUNTIME_PARAMETER = "Runtime-Parameter";
	/**
	 * These fields hide the same-named ones in BasicArchiveConfiguration. This list lacks
	 * "Constant-Parameter", so the outcome of a check depends on which class's list is used.
	 */
	public static List<String> VALID_KEYS_OF_PARAMETER_TYPES = java.util.Arrays.asList(KEY_OF_MOMS_PARAMETER, KEY_OF_RUNTIME_PARAMETER); 	
	
	// Name of parameter
	private String nameOfParameter;

	// Whether the default value is used
	private boolean useDefaultValue;
	
	// Format value
	private boolean formatValue;
	
	// Locale for input value of parameter value
	private String localeInput;
	
	// Input data format for parameter value
	private String dataFormatInput;
	
	// Locale for output value of parameter value
	private String localeOutput;
	
	// Output data format for parameter value
	private String dataFormatOutput;

	// Value of Runtime or M/OMS parameter
	// The parameter name is defined by field nameOfParameter
	private String value;
	
	// Type of parameter: "M/OMS-Parameter" or "Runtime-Parameter"
	private String typeOfParameter = KEY_OF_MOMS_PARAMETER;

	// Data type of parameter
	private String dataType;
	
	
	// default constructor for DOM
	public BasicAspect(){
		// All own fields keep their defaults: typeOfParameter is KEY_OF_MOMS_PARAMETER, the
		// booleans are false and the other strings are null.
		super();
		
	}// End constructor
	
	
	
	/**
	 * Constructor with aspect name, parameter settings and default value
	 * @param _nameOfAspect
	 * @param _nameOfParameter
	 * @param _formatValue
	 * @param _localeInput
	 * @param _dataFormatInput
	 * @param _localeOutput
	 * @param _dataFormatOutput
	 * @param _useDefaultValue
	 * @param _defaultValue
	 */
	public BasicAspect (String _nameOfAspect, String _nameOfParameter, boolean _formatValue, String _localeInput, String _dataFormatInput,
			String _localeOutput, String _dataFormatOutput, boolean _useDefaultValue, String _defaultValue){
		
		// These calls run after the implicit no-argument super constructor. Here value and
		// dataType stay null and typeOfParameter keeps its default. The argument order differs
		// from the 13-argument constructor, and both flags are boolean, so swapped flags still
		// compile.
		super.setNameOfAspect(_nameOfAspect);
		super.setDefaultValue(_defaultValue);
		
		this.nameOfParameter = _nameOfParameter;
		this.formatValue = _formatValue;
		this.localeInput = _localeInput;
		this.dataFormatInput = _dataFormatInput;
		this.localeOutput = _localeOutput;
		this.dataFormatOutput = _dataFormatOutput;
		this.useDefaultValue = _useDefaultValue;
		
	}// end of constructor
	
	
	
	
	public BasicAspect(final String nameOfAspect, final String defaultValue, final boolean valid, final String nameOfParameter,
			final boolean useDefaultValue, final boolean formatValue, final String localeInput,
			final String dataFormatInput, final String localeOutput, final String dataFormatOutput,
			final String value, final String typeOfParameter, final String dataType ){
		
		// typeOfParameter is overwritten even with null, which replaces the M/OMS default set by
		// the field initializer.
		super ( nameOfAspect, defaultValue, valid );
		this.nameOfParameter	= nameOfParameter;
		this.useDefaultValue	= useDefaultValue;
		this.formatValue		= formatValue;
		this.localeInput		= localeInput;
		this.dataFormatInput	= dataFormatInput;
		this.localeOutput		= localeOutput;
		this.dataFormatOutput 	= dataFormatOutput;
		this.value				= value;
		this.typeOfParameter	= typeOfParameter;
		this.dataType			= dataType;
		
		
	}// End constructor


	public boolean getUseDefaultValue() {
		return useDefaultValue;
	}


	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}


	public String getLocaleInput() {
		return localeInput;
	}


	public void setLocaleInput(String localeInput) {
		this.localeInput = localeInput;
	}


	public String getDataFormatInput() {
		return dataFormatInput;
	}


	public void setDataFormatInput(String dataFormatInput) {
		this.dataFormatInput = dataFormatInput;
	}


	public String getLocaleOutput() {
		return localeOutput;
	}


	public void setLocaleOutput(String localeOutput) {
		this.localeOutput = localeOutput;
	}


	public String getDataFormatOutput() {
		return dataFormatOutput;
	}


	public void setDataFormatOutput(String dataFormatOutput) {
		this.dataFormatOutput = dataFormatOutput;
	}


	@Override
	public String toString(){

		// formatValue, value, typeOfParameter and dataType are left out of the text.
		String text="["+super.toString()+", parameterName="+nameOfParameter+ ", useDefaultValue="+useDefaultValue+ ", localeInput="+localeInput+
				", dataFormatInput="+dataFormatInput+ ", localeOutput="+localeOutput+ ", dataFormatOutput="+dataFormatOutput+"]";

		return text;

	}// End of method


	/**
	 * Setter for format value
	 * @param _formatValue
	 */
	public void setFormatValue(boolean _formatValue)
	{
		this.formatValue = _formatValue;

	}// End setter

	/**
	 * Getter for format value
	 * @return formatValue
	 */
	public boolean getFormatValue()
	{
		return this.formatValue;

	}// End getter

	/**
	 * Setter for name of parameter
	 * @param _nameOfParameter
	 */
	public void setNameOfParameter(String _nameOfParameter)
	{
		this.nameOfParameter = _nameOfParameter;

	}// End setter

	/**
	 * Getter for name of parameter
	 * @return nameOfParameter
	 */
	public String getNameOfParameter()
	{
		return this.nameOfParameter;

	}// End getter
	
	
	
	/**
	 * Setter for value of runtime or M/OMS parameter
	 * The parameter name is defined by field nameOfParameter
	 * @param value
	 */
	public void setValue(String value){
		this.value = value;	
	}	
	/**
	 * Getter for value of runtime or M/OMS parameter
	 * The parameter name is defined by field nameOfParameter
	 * @return value
	 */
	public String getValue(){
		return this.value;
	}
	

	/**
	 * Setter for type of parameter
	 * @param _typeOfParameter
	 */
	public void setTypeOfParameter(String _typeOfParameter)
	{
		// The value is stored without a check against VALID_KEYS_OF_PARAMETER_TYPES.
		this.typeOfParameter = _typeOfParameter;

	}// End setter
	
	
	/**
	 * Getter for type of parameter
	 * @return typeOfParameter
	 */
	public String getTypeOfParameter()
	{
		return this.typeOfParameter;

	}// End getter
	

	/**
	 * Getter for Data type of parameter
	 * @return dataType
	 */
	public String getDataType()
	{
		return this.dataType;

	}// End getter
	

	/**
	 * Setter for Data type of parameter
	 * @param _dataType
	 */
	public void setDataType(String _dataType)
	{
		this.dataType = _dataType;

	}// End setter
	
}// End class
