package de.dorrevia.moms.configuration.extension.stack.marking.commands;

import java.io.Serializable;

/**
 * Configuration of the sequence-number marking command that counts within a document group.
 */
public class SequenceOfDocumentGroupConfiguration extends SequenceConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String groupName;

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName( String groupName )
	{
		this.groupName = groupName;
	}
}
