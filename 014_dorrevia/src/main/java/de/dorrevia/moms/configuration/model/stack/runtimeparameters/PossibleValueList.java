/*
 * Describes a named, typed list of possible values for runtime parameters, with the value sources
 * held as a ValueSources node.
 */
package de.dorrevia.moms.configuration.model.stack.runtimeparameters;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A named list of possible values for runtime parameters.
 */
public class PossibleValueList extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	/**
	 * Null until setSources is called; getSources returns it as stored.
	 */
	private ValueSources sources;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType( String type )
	{
		this.type = type;
	}

	public ValueSources getSources()
	{
		return sources;
	}

	public void setSources( ValueSources sources )
	{
		this.sources = sources;
	}
}
