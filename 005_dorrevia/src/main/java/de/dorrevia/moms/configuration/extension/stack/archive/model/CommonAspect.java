/*
 * An archive aspect node with a name and a datatype. Both are plain strings that stay null until
 * set, and nothing here checks the datatype's value.
 */
package de.dorrevia.moms.configuration.extension.stack.archive.model;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * An aspect shared by the archive extensions (element Aspect).
 */
public class CommonAspect extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String datatype;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getDatatype()
	{
		return datatype;
	}

	public void setDatatype( String datatype )
	{
		this.datatype = datatype;
	}
}
