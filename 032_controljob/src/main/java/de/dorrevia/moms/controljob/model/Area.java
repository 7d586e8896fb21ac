/*
 * Control element that wraps one TargetRectangleOperation, set by constructor or setter and read
 * back through the getter.
 */
package de.dorrevia.moms.controljob.model;

import de.dorrevia.moms.documentprocessor.operation.targetarea.TargetRectangleOperation;

import java.io.Serializable;

public class Area extends ControlElement implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private TargetRectangleOperation targetRectangleOperation;

	public Area()
	{
	}
	
	public Area(TargetRectangleOperation targetRectangleOperation)
	{
		this.targetRectangleOperation = targetRectangleOperation;
	}
	
	/**
	 * The clone is a new Area holding the same TargetRectangleOperation reference, so changes made
	 * through either object's operation are seen by both.
	 */
	@Override
	public ControlElement cloneElement()
	{
		return new Area(targetRectangleOperation);
	}

	public TargetRectangleOperation getTargetRectangleOperation()
	{
		return targetRectangleOperation;
	}

	public void setTargetRectangleOperation(TargetRectangleOperation targetRectangleOperation)
	{
		this.targetRectangleOperation = targetRectangleOperation;
	}
}
