/*
 * Describes a resource that is present before a stack runs: its name, its scope and group names as
 * strings, and whether it is available at each document. The scope name is kept as free text, and
 * _getScopeName turns it into a ResourceScope.ScopeName when asked.
 */
package de.dorrevia.moms.configuration.model.stack;

import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A resource that exists before the stack runs (element ExistingResource).
 */
public class ExistingResource extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String scopeName;

	private String groupName;

	private boolean availableAtEachDocument;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getScopeName()
	{
		return scopeName;
	}

	public void setScopeName( String scopeName )
	{
		this.scopeName = scopeName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName( String groupName )
	{
		this.groupName = groupName;
	}

	public boolean isAvailableAtEachDocument()
	{
		return availableAtEachDocument;
	}

	public void setAvailableAtEachDocument( boolean availableAtEachDocument )
	{
		this.availableAtEachDocument = availableAtEachDocument;
	}

	/**
	 * The scope name as ResourceScope.ScopeName, or null if it is not set or names no scope.
	 */
	public ResourceScope.ScopeName _getScopeName()
	{
		// Enum valueOf throws NullPointerException for null, so an unset scope is answered before
		// the call.
		if( scopeName == null )
			return null;
		try
		{
			return ResourceScope.ScopeName.valueOf( scopeName );
		}
		catch( IllegalArgumentException e )
		{
			// valueOf needs the exact constant name, case included; any other text ends here and
			// yields null instead of an exception.
			return null;
		}
	}
}
