package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * The name of a stack whose documents a reprint stack prints again.
 */
public class ReprintStackName extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}
}
