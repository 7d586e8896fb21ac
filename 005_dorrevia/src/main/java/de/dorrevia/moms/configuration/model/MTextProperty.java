package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

/**
 * A property handed to the document server by the mtext extension, with its value type.
 */
public class MTextProperty extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String key;

	private String value;

	private ValueType valueType;

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public ValueType getValueType()
	{
		return valueType;
	}

	public void setValueType( ValueType valueType )
	{
		this.valueType = valueType;
	}

	/**
	 * Where the value comes from: a constant, a moms parameter or a runtime parameter.
	 */
	public enum ValueType
	{
		CONSTANT, MOMS, RUNTIME
	}
}
