/*
 * A serializable name/value pair; both fields start as null and stay null through the no-argument
 * constructor.
 */
package de.dorrevia.moms.controljob.model;

import java.io.Serializable;

/**
 * One named value of a target's or page group's metadata.
 */
public class Parameter implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String parameter = null;
	private String value = null;

	public Parameter()
	{
	}

	public Parameter(String parameter, String value)
	{
		this.parameter = parameter;
		this.value = value;
	}

	public String getParameter()
	{
		return parameter;
	}

	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Concatenation prints a null field as "null", e.g. new Parameter("KW_CUSTOMER", null)
		// gives "Parameter KW_CUSTOMER=null".
		return "Parameter " + parameter + "=" + value;
	}
}
