/*
 * Rectangle whose position and size can each be tied to a named runtime parameter. x, y, width and
 * height are the inherited Rectangle fields, and the four names here sit beside them.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import java.awt.Rectangle;

public class DynamicRectangle extends Rectangle {
	private static final long serialVersionUID = 2489934445432219824L;

	protected String mPositionParameterX;
	protected String mPositionParameterY;
	protected String mSizeParameterWidth;
	protected String mSizeParameterHeight;
	/**
	 * A nullable flag kept alongside the names, which this class only stores. The fields are
	 * protected, so subclasses can read them directly.
	 */
	protected Boolean mUseDynamicParameters;

	public String getSizeParameterWidth() {
		return mSizeParameterWidth;
	}

	public void setSizeParameterWidth(String mWidthKey) {
		this.mSizeParameterWidth = mWidthKey;
	}

	public String getSizeParameterHeight() {
		return mSizeParameterHeight;
	}

	public void setSizeParameterHeight(String mHeightKey) {
		this.mSizeParameterHeight = mHeightKey;
	}

	public String getPositionParameterX() {
		return mPositionParameterX;
	}

	public void setPositionParameterX(String mXKey) {
		this.mPositionParameterX = mXKey;
	}

	public String getPositionParameterY() {
		return mPositionParameterY;
	}

	public void setPositionParameterY(String mYKey) {
		this.mPositionParameterY = mYKey;
	}

	
	public Boolean getUseDynamicParameters() {
		return mUseDynamicParameters;
	}
	public void setUseDynamicParameters(Boolean useDynamicParameters) {
		this.mUseDynamicParameters = useDynamicParameters;
	}
	

}
