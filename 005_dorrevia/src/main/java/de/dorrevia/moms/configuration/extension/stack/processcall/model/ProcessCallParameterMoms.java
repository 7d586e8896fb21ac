package de.dorrevia.moms.configuration.extension.stack.processcall.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Parameter for a process call which is represented in the M/OMS.  
 */
public class ProcessCallParameterMoms extends ProcessCallParameterConst implements Serializable  {
	
	private static final long serialVersionUID = 1L;

	/**
	 * These key values are also the strings stored in typeOfParameter.
	 */
	public static String KEY_OF_MOMS_PARAMETER = "M/OMS-Parameter";
	
	public static String KEY_OF_RUNTIME_PARAMETER = "Runtime-Parameter";
	
	/**
	 * Built once at class initialization from the key values at that moment; reassigning a key
	 * later does not update this list.
	 */
	public static List <String> VALID_KEYS_OF_PARAMETER_TYPES = Arrays.asList(KEY_OF_MOMS_PARAMETER,KEY_OF_RUNTIME_PARAMETER);
	
	
	
	// Name of the M/OMS-Parameter, if typeOfParameter = M/OMS-Parameter (default for all, so it is empty = 'no'). Name of the Runtime-Parameter, if typeOfParameter = Runtime-Parameter
	private String parameterName;
	

	// When no value exist for the parameter, and this attribute is true, instead of an error message, the value of the ConfigurationParameter 'Default value' is taken for the parameter
	private boolean useDefaultValue;
	

	// When value exist for the parameter, and this attribute is true, the value of the parameter is formatted for the output
	private boolean formatValue;
	
	
	
	// Language following ISO 639-1 - e.g 'DE' when parameter of the Stack is from the M/OMS
	private String localeInput;
	
	
	// Formatstring for the date or the numeral, e.g 'dd.MM.yy' for date or '#,##0.00' when parameter of the Stack is from the M/OMS
	private String dataFormatInput; 
	

	
	// Language following ISO 639-1	- e.g 'EN' for the output, when not set, the value of the parameter 'localeInput' is used
	private String localeOutput;
	
	
	// Formatstring for the date or the numeral, e.g 'yyyy.MM.dd' for date or '000,000.00' for the output, when not set, the value of the parameter 'dataFormatInput' is used
	private String dataFormatOutput;
	
	
	// Default value, when no value exist for the parameter, and the ConfigurationParameter 'Use default value if no value exist' is true
	private String defaultValue;

	
	// Type of the parameter. Could be 1. a M/OMS-Parameter ('M/OMS-Parameter'), or 2. a Runtime-Parameter ('Runtime-Parameter' for Runtime-Parameters, like 'processed_Bill_fk'). 
	private String typeOfParameter = KEY_OF_MOMS_PARAMETER;
	
	
	// Datatype of the parameter, in the form, how it is stored in the M/OMS. If not really known, best would be to put here 'character', so no formatting of the value of the parameter is done
	private String dataType;
	
	
	
	
	/**
	 * Leaves typeOfParameter at the M/OMS key and all other own fields null or false.
	 */
	public ProcessCallParameterMoms() {
		super();
	}
	
	
	
	/**
	 * Constructur for ProcessCallParameterMoms
	 * @param _number Number of the parameter
	 * @param _name   Name of the parameter
	 * @param _value  Value of the parameter
	 * @param _parameterName Name of the M/OMS-Parameter, if typeOfParameter = M/OMS-Parameter (default for all, so it is empty = 'no'). Name of the Runtime-Parameter, if typeOfParameter = Runtime-Parameter
	 * @param _useDefaultValue When no value exist for the parameter, and this attribute is true, instead of an error message, the value of the ConfigurationParameter 'Default value' is taken for the parameter
	 * @param _localeInput  Language following ISO 639-1 - e.g 'DE' when parameter of the Stack is from the M/OMS
	 * @param _dataFormatInput Formatstring for the date or the numeral, e.g 'dd.MM.yy' for date or '#,##0.00' when parameter of the Stack is from the M/OMS
	 * @param _localeOutput Language following ISO 639-1	- e.g 'EN' for the output, when not set, the value of the parameter 'localeInput' is used
	 * @param _dataFormatOutput Formatstring for the date or the numeral, e.g 'yyyy.MM.dd' for date or '000,000.00' for the output, when not set, the value of the parameter 'dataFormatInput' is used
	 */
	public ProcessCallParameterMoms(int _number, String _name, String _value, String _parameterName, boolean _useDefaultValue, String _localeInput, String _dataFormatInput, String _localeOutput, String _dataFormatOutput) {
		// defaultValue, formatValue and dataType are not set here, and typeOfParameter keeps the
		// M/OMS default.
		super(_number, _name, _value);
		this.parameterName = _parameterName;
		this.useDefaultValue = _useDefaultValue;
		this.localeInput = _localeInput;
		this.dataFormatInput = _dataFormatInput;
		this.localeOutput = _localeOutput;
		this.dataFormatOutput = _dataFormatOutput;
	}


	public String getParameterName() {
		return this.parameterName;
	}

	
	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}


	public boolean getUseDefaultValue() {
		return this.useDefaultValue;
	}

	
	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}


	public String getLocaleInput() {
		return this.localeInput;
	}

	
	public void setLocaleInput(String localeInput) {
		this.localeInput = localeInput;
	}


	public String getDataFormatInput() {
		return this.dataFormatInput;
	}

	
	public void setDataFormatInput(String dataFormatInput) {
		this.dataFormatInput = dataFormatInput;
	}


	public String getLocaleOutput() {
		return this.localeOutput;
	}

	
	public void setLocaleOutput(String localeOutput) {
		this.localeOutput = localeOutput;
	}


	public String getDataFormatOutput() {
		return this.dataFormatOutput;
	}

	
	public void setDataFormatOutput(String dataFormatOutput) {
		this.dataFormatOutput = dataFormatOutput;
	}


	@Override
	public String toString() {
		// Used by ProcessCallConfiguration.infoString. It omits defaultValue and formatValue.
		// Example: "[number=1, name=a, value=b, parameterName=null, ...]".
		return "[number=" + super.getNumber() + ", name=" + super.getName() + ", value=" + super.getValue() 
		     + ", parameterName=" + this.parameterName + ", useDefaultValue=" + this.useDefaultValue
		     + ", localeInput=" + this.localeInput + ", dataFormatInput=" + this.dataFormatInput 
		     + ", localeOutput=" + this.localeOutput + ", dataFormatOutput=" + this.dataFormatOutput 
		     + ", dataType=" + this.dataType + ", typeOfParameter=" + this.typeOfParameter + "]";
	}



	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}



	public String getDefaultValue() {
		return this.defaultValue;
	}



	public void setFormatValue(boolean formatValue) {
		this.formatValue = formatValue;
	}



	public boolean getFormatValue() {
		return this.formatValue;
	}



	/**
	 * Any string is accepted; the value is not checked against VALID_KEYS_OF_PARAMETER_TYPES.
	 */
	public void setTypeOfParameter(String _typeOfParameter) {
		this.typeOfParameter = _typeOfParameter;
	}



	public String getTypeOfParameter() {
		return this.typeOfParameter;
	}



	/**
	 * Null until setDataType is called.
	 */
	public String getDataType() {
		return this.dataType;
	}



	public void setDataType(String _dataType) {
		this.dataType = _dataType;
	}
	
}
