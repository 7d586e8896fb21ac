/*
 * A constant parameter of a process call, made of a number, a name and a value. The no-argument
 * constructor leaves the number at 0 and the strings null, to be filled in later by the setters.
 * The three-argument constructor sets all of them at once.
 */
package de.dorrevia.moms.configuration.extension.stack.processcall.model;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A constant parameter passed to the called process.
 */
public class ProcessCallParameterConst extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int number;

	private String name;

	private String value;

	public int getNumber()
	{
		return number;
	}

	public void setNumber( int number )
	{
		this.number = number;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public ProcessCallParameterConst()
	{
	}

	public ProcessCallParameterConst( int number, String name, String value )
	{
		this.number = number;
		this.name = name;
		this.value = value;
	}
}
