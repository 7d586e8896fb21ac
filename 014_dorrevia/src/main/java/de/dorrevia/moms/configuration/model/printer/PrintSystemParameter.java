/*
 * Describes one print system parameter as a serializable configuration node with a name, a default
 * value and an optional flag.
 */
package de.dorrevia.moms.configuration.model.printer;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A parameter of a print system, configured for a print type.
 */
public class PrintSystemParameter extends Node implements Serializable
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

	private String defaultValue;

	/**
	 * A Java boolean field defaults to false, so isOptional returns false for a parameter that was
	 * never marked.
	 */
	private boolean optional;

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue( String defaultValue )
	{
		this.defaultValue = defaultValue;
	}

	public boolean isOptional()
	{
		return optional;
	}

	public void setOptional( boolean optional )
	{
		this.optional = optional;
	}
}
