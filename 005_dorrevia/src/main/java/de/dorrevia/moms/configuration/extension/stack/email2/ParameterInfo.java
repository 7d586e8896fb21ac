package de.dorrevia.moms.configuration.extension.stack.email2;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A value of the email extension given as a constant, a moms parameter or a runtime parameter.
 */
public class ParameterInfo extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private EmailParameterType type;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public EmailParameterType getType()
	{
		return type;
	}

	public void setType( EmailParameterType type )
	{
		this.type = type;
	}

	/**
	 * Where the value comes from: a moms parameter, a runtime parameter or a constant.
	 */
	public enum EmailParameterType
	{
		OMS, RUNTIME, CONSTANT
	}

	public ParameterInfo()
	{
	}

	public ParameterInfo( String name, EmailParameterType type )
	{
		this.name = name;
		this.type = type;
	}
}
