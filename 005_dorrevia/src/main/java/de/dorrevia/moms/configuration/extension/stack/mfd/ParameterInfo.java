package de.dorrevia.moms.configuration.extension.stack.mfd;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A parameter or resource that the MFD attachment extractor reads or writes, with its type.
 */
public class ParameterInfo extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Where the value comes from: a moms parameter, a runtime parameter or a constant.
	 */
	public enum Type
	{
		OMS, RUNTIME, CONSTANT
	}

	String name;

	Type type;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public Type getType()
	{
		return type;
	}

	public void setType( Type type )
	{
		this.type = type;
	}
}
