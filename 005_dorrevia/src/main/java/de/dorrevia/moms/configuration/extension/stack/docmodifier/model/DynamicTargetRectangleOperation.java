/*
 * Abstract base that pairs a DynamicRectangle with an IntersectionType and turns them into a
 * concrete TargetRectangleOperation. When the rectangle's mUseDynamicParameters is TRUE,
 * getEmptyParameterMap lists its four parameter names for x, y, width and height. The caller fills
 * that map, and the protected getStaticTargetRectangleOperation resolves it into a Rectangle.
 * Otherwise the rectangle's own bounds are used. The result is written into an operation instance
 * that the caller supplies.
 */
package de.dorrevia.moms.configuration.extension.stack.docmodifier.model;

import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;
import de.dorrevia.moms.documentprocessor.operation.targetarea.TargetRectangleOperation;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public abstract class DynamicTargetRectangleOperation implements Serializable {

	private static final long serialVersionUID = 1L;

	protected DynamicRectangle mTargetRectangle;

	protected IntersectionType mIntersectionType;

	public DynamicTargetRectangleOperation() {
	};

	public DynamicTargetRectangleOperation(DynamicRectangle targetRectangle, IntersectionType intersectionType) {
		this.mTargetRectangle = targetRectangle;
		this.mIntersectionType = intersectionType;
	}

	public DynamicRectangle getDynamicTargetRectangle() {
		return mTargetRectangle;
	}

	public void setDynamicTargetRectangle(DynamicRectangle targetRectangle) {
		this.mTargetRectangle = targetRectangle;
	}

	public IntersectionType getIntersectionType() {
		return mIntersectionType;
	}

	public void setIntersectionType(IntersectionType intersectionType) {
		this.mIntersectionType = intersectionType;
	}

	/**
	 * Second accessor pair over the same mIntersectionType field, so both pairs read and write one
	 * shared value.
	 */
	public IntersectionType getmIntersectionType() {
		return mIntersectionType;
	}

	public void setmIntersectionType(IntersectionType mIntersectionType) {
		this.mIntersectionType = mIntersectionType;
	}

	/**
	 * Requires mTargetRectangle to be set. The result is empty when mUseDynamicParameters is null
	 * or false. Keys are sorted, and names shared between fields collapse into one key: x and y
	 * both named "pos" give three keys.
	 */
	public Map<String, Serializable> getEmptyParameterMap() {
		Map<String, Serializable> result = new TreeMap<String, Serializable>();
		// A null Boolean counts as false, so the unboxing test never sees null.
		if ((mTargetRectangle.mUseDynamicParameters != null) && mTargetRectangle.mUseDynamicParameters) {
			result.put(mTargetRectangle.mPositionParameterX, null);
			result.put(mTargetRectangle.mPositionParameterY, null);
			result.put(mTargetRectangle.mSizeParameterHeight, null);
			result.put(mTargetRectangle.mSizeParameterWidth, null);
		}
		return result;
	}

	/**
	 * Implementations receive the map of values keyed by the names from getEmptyParameterMap.
	 */
	public abstract TargetRectangleOperation getStaticTargetRectangleOperation(Map<String, Serializable> parameterMapping);

	/**
	 * Mutates and returns the very instance passed in rather than creating a new one.
	 */
	protected TargetRectangleOperation getStaticTargetRectangleOperation(TargetRectangleOperation instance,
			Map<String, Serializable> parameterMapping) {
		TargetRectangleOperation result = instance;
		Rectangle rect = null;
		if ((mTargetRectangle.mUseDynamicParameters != null) && mTargetRectangle.mUseDynamicParameters) {
			Serializable x = parameterMapping.get(mTargetRectangle.mPositionParameterX);
			// A missing key and a key mapped to null are treated alike. Each of the four lookups
			// throws a RuntimeException naming the absent parameter.
			if (x == null) {
				throw new RuntimeException("Error getting value of runtime parameter '"
						+ mTargetRectangle.mPositionParameterX + "' for dynamic Positioning of PageModification.");
			}
			Serializable y = parameterMapping.get(mTargetRectangle.mPositionParameterY);
			if (y == null) {
				throw new RuntimeException("Error getting value of runtime parameter '"
						+ mTargetRectangle.mPositionParameterY + "' for dynamic Positioning of PageModification.");
			}
			Serializable width = parameterMapping.get(mTargetRectangle.mSizeParameterWidth);
			if (width == null) {
				throw new RuntimeException("Error getting value of runtime parameter '"
						+ mTargetRectangle.mSizeParameterWidth + "' for dynamic Positioning of PageModification.");
			}
			Serializable height = parameterMapping.get(mTargetRectangle.mSizeParameterHeight);
			if (height == null) {
				throw new RuntimeException("Error getting value of runtime parameter '"
						+ mTargetRectangle.mSizeParameterHeight + "' for dynamic Positioning of PageModification.");
			}
			// Every value must be an Integer; any other Serializable type fails the cast with a
			// ClassCastException.
			rect = new Rectangle((Integer) x, (Integer) y, (Integer) width, (Integer) height);
		} else {
			// The static branch never reads parameterMapping, so an empty or null map is accepted
			// here.
			rect = new Rectangle(mTargetRectangle);
		}

		result.setTargetRectangle(rect);
		result.setIntersectionType(mIntersectionType);

		return result;
	}

	@Override
	public String toString() {
		return "TargetRectangleOperation [mTargetRectangle=" + mTargetRectangle + ", mIntersectionType="
				+ mIntersectionType + "]";
	}
}
