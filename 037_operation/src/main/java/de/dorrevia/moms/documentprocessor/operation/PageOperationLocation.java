/*
 * Mutable, serializable holder for where a page operation is placed: an orientation, an x and y
 * position, and an optional z-order. Copies are made with the copy constructor, which clone() also
 * calls, so subclasses can copy their own extra state the same way.
 */
package de.dorrevia.moms.documentprocessor.operation;

import java.io.Serializable;

/**
 * Brings together the orientation, position and z-order of a page operation.
 */
public class PageOperationLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	protected int orientation = 0;

	protected int positionX = 0;

	protected int positionY = 0;

	/**
	 * Boxed so it can stay null; it starts null, while the three int fields start at 0.
	 */
	protected Integer zOrder = null;

	/**
	 * Default constructor
	 */
	public PageOperationLocation() {
	}

	/**
	 * Copy constructor
	 * 
	 * @param location
	 */
	public PageOperationLocation(PageOperationLocation location) {
		orientation = location.orientation;
		positionX = location.positionX;
		positionY = location.positionY;
		zOrder = location.zOrder;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getPositionX() {
		return positionX;
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public PageOperationLocation clone() {
		// Builds the copy with the copy constructor instead of super.clone(), so the class works
		// without implementing Cloneable.
		return new PageOperationLocation(this);
	}

	@Override
	public String toString() {
		return "PageOperationLocation [orientation=" + orientation + ", positionX=" + positionX + ", positionY=" + positionY + ", zOrder=" + zOrder + "]";
	}

	public Integer getZOrder() {
		return zOrder;
	}

	public void setZOrder(Integer zOrder) {
		this.zOrder = zOrder;
	}

}
