/*
 * Control element pairing ReplaceMetadata with a parameter string, optionally with a target id
 * handed to TargetControlElement.
 */
package de.dorrevia.moms.controljob.model;

import de.dorrevia.moms.documentprocessor.operation.replace.ReplaceMetadata;

public class Replace extends TargetControlElement
{
	private static final long serialVersionUID = 1L;

	private ReplaceMetadata replaceMetadata = null;
	
	private String parameter = null;
	
	public Replace()
	{		
	}

	/**
	 * Passes no target id, so TargetControlElement's no-argument constructor runs.
	 */
	public Replace(ReplaceMetadata replaceMetadata, String parameter)
	{
		this.replaceMetadata = replaceMetadata;
		this.parameter = parameter;
	}
	
	public Replace(String targetId, ReplaceMetadata replaceMetadata, String parameter)
	{
		super(targetId);
		this.replaceMetadata = replaceMetadata;
		this.parameter = parameter;
	}

	public ReplaceMetadata getReplaceMetadata()
	{
		return replaceMetadata;
	}

	public void setReplaceMetadata(ReplaceMetadata replaceMetadata)
	{
		this.replaceMetadata = replaceMetadata;
	}
	
	public String getParameter()
	{
		return parameter;
	}

	public void setParameter(String parameter)
	{
		this.parameter = parameter;
	}

	/**
	 * Returns Replace rather than ControlElement, so callers need no cast. replaceMetadata must be
	 * non-null because clone() is called on it; the target id and parameter are passed on
	 * unchanged.
	 */
	@Override
	public Replace cloneElement()
	{
		return new Replace(getTargetId(), replaceMetadata.clone(), parameter);
	}

	@Override
	public String toString()
	{
		return "Replace metadata=" + replaceMetadata + " parameter=" + parameter;
	}
}
