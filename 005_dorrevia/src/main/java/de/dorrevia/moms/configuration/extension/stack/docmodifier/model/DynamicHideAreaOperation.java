/*
 * Describes hiding an area selected by a target rectangle, with no settings beyond those of the
 * superclass, and converts it into a HideAreaOperation.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.documentprocessor.operation.targetarea.HideAreaOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;
import de.dorrevia.moms.documentprocessor.operation.targetarea.TargetRectangleOperation;

import java.io.Serializable;
import java.util.Map;

public class DynamicHideAreaOperation extends DynamicTargetRectangleOperation {
	private static final long serialVersionUID = 1L;

	public DynamicHideAreaOperation() {
		super();
	}
	
	public DynamicHideAreaOperation(DynamicRectangle targetRectangle, IntersectionType intersectionType) {
		super(targetRectangle, intersectionType);
	}
	
	@Override
	public TargetRectangleOperation getStaticTargetRectangleOperation(Map<String, Serializable> parameterMapping) {
		// A fresh HideAreaOperation is created on each call and filled by the superclass through
		// the protected overload.
		return getStaticTargetRectangleOperation(new HideAreaOperation(), parameterMapping);
	}
	
	@Override
	protected TargetRectangleOperation getStaticTargetRectangleOperation(TargetRectangleOperation instance, Map<String, Serializable> parameterMapping) {		
		// Adds nothing after the superclass step; the cast requires the superclass to return a
		// HideAreaOperation.
		HideAreaOperation result = (HideAreaOperation) super.getStaticTargetRectangleOperation(instance, parameterMapping);
		return result;
	}

	@Override
	public String toString() {
		return "HideAreaOperation [mTargetRectangle=" + mTargetRectangle
				+ ", mIntersectionType=" + mIntersectionType + "]";
	}
}
