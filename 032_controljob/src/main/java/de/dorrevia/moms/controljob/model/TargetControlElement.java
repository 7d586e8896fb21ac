package de.dorrevia.moms.controljob.model;

/**
 * A control element that may belong to one target. A null target id means it applies to every
 * target; ControlJobHandler drops elements of other targets when it splits a job per target.
 */
public abstract class TargetControlElement extends ControlElement
{
	private static final long serialVersionUID = 1L;

	private String targetId = null;

	public TargetControlElement()
	{
	}

	public TargetControlElement(String targetId)
	{
		this.targetId = targetId;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}
}
