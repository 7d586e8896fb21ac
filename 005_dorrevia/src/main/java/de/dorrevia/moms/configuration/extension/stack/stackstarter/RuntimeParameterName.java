/*
 * Names a runtime parameter that is passed to a started stack, along with an alias name, an alias
 * type and an optional flag. The strings are null and the flag is false until set.
 */
package de.dorrevia.moms.configuration.extension.stack.stackstarter;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A runtime parameter that is passed to the started stack.
 */
public class RuntimeParameterName extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String aliasName;

	private String aliasType;

	/**
	 * False by default, so a parameter counts as required unless it is marked optional.
	 */
	private boolean optional;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getAliasName()
	{
		return aliasName;
	}

	public void setAliasName( String aliasName )
	{
		this.aliasName = aliasName;
	}

	public String getAliasType()
	{
		return aliasType;
	}

	public void setAliasType( String aliasType )
	{
		this.aliasType = aliasType;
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
