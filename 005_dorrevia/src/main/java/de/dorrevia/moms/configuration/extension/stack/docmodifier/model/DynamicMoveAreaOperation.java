/*
 * Describes moving the content of a target rectangle by an X and Y offset, given either as fixed
 * numbers or as names of runtime parameters. getEmptyParameterMap lists the parameter names a
 * caller must supply, and the static conversion reads them back from a map of the same shape. Both
 * depend on mUseDynamicParameters having the same value when they run.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;
import de.dorrevia.moms.documentprocessor.operation.targetarea.MoveAreaOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.TargetRectangleOperation;

import java.io.Serializable;
import java.util.Map;

public class DynamicMoveAreaOperation extends DynamicTargetRectangleOperation {
	private static final long serialVersionUID = 1L;
	
	private int mTranslateX;

	private int mTranslateY;

	/**
	 * Names looked up in parameterMapping when mUseDynamicParameters is true; the fixed offsets
	 * above are ignored in that case.
	 */
	private String mTranslateParameterX;

	private String mTranslateParameterY;
	
	/**
	 * Only Boolean.TRUE switches to parameter lookup, while null and false both use the fixed
	 * offsets. The four-argument constructor leaves it null.
	 */
	protected Boolean mUseDynamicParameters;
	
	public DynamicMoveAreaOperation() {
		super();
	}

	public DynamicMoveAreaOperation(DynamicRectangle targetRectangle, IntersectionType intersectionType, int translateX, int translateY) {
		super(targetRectangle, intersectionType);
		this.mTranslateX = translateX;
		this.mTranslateY = translateY;
	}

	public int getTranslateX() {
		return mTranslateX;
	}
	public void setTranslateX(int translateX) {
		this.mTranslateX = translateX;
	}
	public int getTranslateY() {
		return mTranslateY;
	}
	public void setTranslateY(int translateY) {
		this.mTranslateY = translateY;
	}
	
	public String getTranslateParameterX() {
		return mTranslateParameterX;
	}

	public void setTranslateParameterX(String mXTranslateKey) {
		this.mTranslateParameterX = mXTranslateKey;
	}

	public String getTranslateParameterY() {
		return mTranslateParameterY;
	}

	public void setTranslateParameterY(String mYTranslateKey) {
		this.mTranslateParameterY = mYTranslateKey;
	}

	@Override
	public Map<String, Serializable> getEmptyParameterMap() {
		Map<String, Serializable> result = super.getEmptyParameterMap();
		// Both names are added with null values on top of the superclass's entries; in fixed mode
		// the map is returned as the superclass built it.
		if ((mUseDynamicParameters != null) && mUseDynamicParameters) {
			result.put(this.mTranslateParameterX, null);
			result.put(this.mTranslateParameterY, null);
		}
		return result;
	}
	
	@Override
	public TargetRectangleOperation getStaticTargetRectangleOperation(Map<String, Serializable> parameterMapping) {		
		return getStaticTargetRectangleOperation(new MoveAreaOperation(), parameterMapping);
	}
	
	@Override
	protected TargetRectangleOperation getStaticTargetRectangleOperation(TargetRectangleOperation instance, Map<String, Serializable> parameterMapping) {		
		MoveAreaOperation result = (MoveAreaOperation) super.getStaticTargetRectangleOperation(instance, parameterMapping);
		// Example: with names dx and dy and a map holding dx=15 and dy=-4, the result moves by
		// (15, -4). A missing or null value throws RuntimeException naming the parameter, and a
		// value that is not an Integer throws ClassCastException.
		if ((mUseDynamicParameters != null) && mUseDynamicParameters) {
			
			Serializable xTranslate = parameterMapping.get(mTranslateParameterX);
			if (xTranslate == null) throw new RuntimeException("Error getting value of runtime parameter '" + this.mTranslateParameterX + "' for dynamic Positioning of PageModification.");
			result.setTranslateX((Integer) xTranslate);
			Serializable yTranslate = parameterMapping.get(mTranslateParameterY);
			if (yTranslate == null) throw new RuntimeException("Error getting value of runtime parameter '" + this.mTranslateParameterY + "' for dynamic Positioning of PageModification.");
			result.setTranslateY((Integer) yTranslate);			
		} else {
			result.setTranslateX(mTranslateX);
			result.setTranslateY(mTranslateY);
		}
		
		return result;
	}

	public Boolean getUseDynamicParameters() {
		return mUseDynamicParameters;
	}

	public void setUseDynamicParameters(Boolean useDynamicParameters) {
		this.mUseDynamicParameters = useDynamicParameters;
	}
	
	
	@Override
	public String toString() {
		// Prints only the fixed offsets; the parameter names and the dynamic flag are not shown.
		return "MoveAreaOperation [mTranslateX=" + mTranslateX + ", mTranslateY="
				+ mTranslateY + ", mTargetRectangle=" + mTargetRectangle
				+ ", mIntersectionType=" + mIntersectionType + "]";
	}
	
}
