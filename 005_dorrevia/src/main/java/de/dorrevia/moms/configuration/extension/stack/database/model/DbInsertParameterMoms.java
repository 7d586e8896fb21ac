/*
 * Describes a column whose value comes from a named parameter rather than a constant. It holds the
 * parameter name and type, a data type name, a default value with a flag to use it, and an
 * optional formatting step with an input and an output locale and format. The column name is
 * inherited from DbInsertParameterConst. Neither constructor sets the inherited value, so it stays
 * null unless setValue is called. The no-argument constructor leaves all strings null and both
 * flags false.
 */
package de.dorrevia.moms.configuration.extension.stack.database.model;

import java.io.Serializable;

public class DbInsertParameterMoms extends DbInsertParameterConst implements Serializable {

    private static final long serialVersionUID = 1L;

    private String  nameOfParameter;
    private String  typeOfParameter;
    private boolean useDefaultValue;
    /**
     * Free text here; nothing in this class checks it against the type lists in
     * DbInsertConfiguration.
     */
    private String  dataType;
    private boolean formatValue;
    private String  localeInput;
    private String  dataFormatInput;
    private String  localeOutput;
    private String  dataFormatOutput;
    /**
     * Not tied to useDefaultValue in this class, so the flag can be true while this is null.
     */
    private String  defaultValue;


    public DbInsertParameterMoms() {

        super();

    }

    /**
     * Assigns every argument without checks. The column name comes first, and the parameter type
     * comes before the parameter name. Swapping two String arguments still compiles, so keep call
     * sites in this order.
     */
    public DbInsertParameterMoms(String _nameOfColumn, String _typeOfParameter, String _nameOfParameter, boolean _formatValue, String _dataType, String _localeInput, String _dataFormatInput, String _localeOutput, String _dataFormatOutput, boolean _useDefaultValue, String _defaultValue) {

        super();

        // The column name is a private field of the superclass, so it is set through the inherited
        // setter.
        this.setNameOfColumn(   _nameOfColumn);
        typeOfParameter      =  _typeOfParameter;

        nameOfParameter      =  _nameOfParameter;
        formatValue          =  _formatValue;
        dataType             =  _dataType;
        localeInput          =  _localeInput;
        dataFormatInput      =  _dataFormatInput;
        localeOutput         =  _localeOutput;
        dataFormatOutput     =  _dataFormatOutput;
        useDefaultValue      =  _useDefaultValue;
        defaultValue         =  _defaultValue;

    }


    public boolean getUseDefaultValue() {
        return this.useDefaultValue;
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

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Leaves out formatValue, defaultValue and the inherited value, so two instances that differ
     * only in those print the same text.
     */
    @Override
    public String toString() {

        return "[nameOfColumn="     + this.getNameOfColumn()
                                    + ", typeOfParameter=" + typeOfParameter
                                    + ", dataType="        + dataType
                                    + ", parameterName="   + nameOfParameter
                                    + ", useDefaultValue=" + useDefaultValue
                                    + ", localeInput="     + localeInput
                                    + ", dataFormatInput=" + dataFormatInput
                                    + ", localeOutput="    + localeOutput
                                    + ", dataFormatOutput="+ dataFormatOutput
                                    + "]";

    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setFormatValue(boolean _formatValue) {
        formatValue = _formatValue;
    }

    public boolean getFormatValue() {
        return formatValue;
    }

    public void setNameOfParameter(String _nameOfParameter) {
        nameOfParameter = _nameOfParameter;
    }

    public String getNameOfParameter() {
        return nameOfParameter;
    }

    public void setTypeOfParameter(String _typeOfParameter) {
        typeOfParameter = _typeOfParameter;
    }

    public String getTypeOfParameter() {
        return typeOfParameter;
    }

}
