/*
 * Describes one document modification as a Node: a name and a description, a page orientation and
 * a dynamic target rectangle operation. Each of these is null until set. The setters store the
 * object they are given, so if two modifications are given the same operation object, a later
 * change to it shows in both.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * One modification of the document modifier: the operations applied to the selected pages.
 */
public class Modification extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String description;

	private PageOrientation pageOrientation;

	private DynamicTargetRectangleOperation targetRectangleOperation;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public PageOrientation getPageOrientation()
	{
		return pageOrientation;
	}

	public void setPageOrientation( PageOrientation pageOrientation )
	{
		this.pageOrientation = pageOrientation;
	}

	public DynamicTargetRectangleOperation getTargetRectangleOperation()
	{
		return targetRectangleOperation;
	}

	public void setTargetRectangleOperation( DynamicTargetRectangleOperation targetRectangleOperation )
	{
		this.targetRectangleOperation = targetRectangleOperation;
	}
}
