/*
 * A control element holding a parameter name and a value, with a copy method and a "Set
 * name=value" text form.
 */
package de.dorrevia.moms.controljob.model;

/**
 * Control element that sets a parameter to a value, for example KW_MEDIUM of a target.
 */
public class Set extends ControlElement
{
	private static final long serialVersionUID = 1L;

	private String parameter = null;
	private String value = null;

	public Set()
	{
	}

	public Set(String parameter, String value)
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
	public ControlElement cloneElement()
	{
		// The copy gets the same two String references; since Strings are immutable, the clone and
		// the original share no state that can change.
		return new Set(parameter, value);
	}

	@Override
	public String toString()
	{
		return "Set " + parameter + "=" + value;
	}
}
