/*
 * Page-operation location that adds the names of runtime parameters for X, Y and orientation, plus
 * a flag saying whether those names are to be used instead of the stored values. This class only
 * stores and copies them and never reads any parameter itself.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.documentprocessor.operation.PageOperationLocation;

public class DynamicPageOperationLocation extends PageOperationLocation {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Null when never set; _getUseDynamicPositions reads null as false, while
	 * getUseDynamicPositions returns it as it is.
	 */
	private Boolean useDynamicPositions;
	private String positionParameterX;
	private String positionParameterY;
	private String orientationParameter;
	
	@Override
	public String toString() {
		return super.toString() + ", " +
				"useDynamicPositions=" + useDynamicPositions + ", "+
				"positionParameterX=" + positionParameterX + ", "+
				"positionParameterY=" + positionParameterY + ", "+
				"orientationParameter=" + orientationParameter;
	}
	
	public DynamicPageOperationLocation() {
		
	}
	
	/**
	 * Copies only the base fields, so the four dynamic fields stay null. Overloads are chosen by
	 * static type: a DynamicPageOperationLocation held in a PageOperationLocation variable comes
	 * here and loses its dynamic fields.
	 */
	public DynamicPageOperationLocation(PageOperationLocation location) {
		super(location);
	}
	
	public DynamicPageOperationLocation(DynamicPageOperationLocation location) {
		super(location);
		this.useDynamicPositions = location.useDynamicPositions;
		this.positionParameterX = location.positionParameterX;
		this.positionParameterY = location.positionParameterY;
		this.orientationParameter = location.orientationParameter;
	}

	public Boolean getUseDynamicPositions() {
		return useDynamicPositions;
	}
	
	public boolean _getUseDynamicPositions() {
		return useDynamicPositions == null ? false : useDynamicPositions;
	}

	public void setUseDynamicPositions(Boolean useDynamicPositions) {
		this.useDynamicPositions = useDynamicPositions;
	}

	public String getPositionParameterX() {
		return positionParameterX;
	}

	public void setPositionParameterX(String positionParameterX) {
		this.positionParameterX = positionParameterX;
	}

	public String getPositionParameterY() {
		return positionParameterY;
	}

	public void setPositionParameterY(String positionParameterY) {
		this.positionParameterY = positionParameterY;
	}

	public String getOrientationParameter() {
		return orientationParameter;
	}

	public void setOrientationParameter(String rotationParameter) {
		this.orientationParameter = rotationParameter;
	}
	
	
	
	
}
