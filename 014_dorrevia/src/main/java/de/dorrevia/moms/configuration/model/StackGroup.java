package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

/**
 * A group of stacks (element StackGroupID), named by its group id.
 */
public class StackGroup extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String groupId;

	public String getGroupId()
	{
		return groupId;
	}

	public void setGroupId( String groupId )
	{
		this.groupId = groupId;
	}
}
