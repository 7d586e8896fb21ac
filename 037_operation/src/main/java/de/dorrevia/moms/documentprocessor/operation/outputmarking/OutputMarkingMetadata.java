/*
 * Mutable, serializable settings for output marking: an invert flag and three line measurements,
 * plus a group of duplicate settings. The first four are primitives that start at false and 0. The
 * duplicate group uses Boolean and Integer wrappers that start null, so an unset value can be told
 * apart from a given one. Copies go through the copy constructor, which clone() calls.
 */
package de.dorrevia.moms.documentprocessor.operation.outputmarking;

import java.io.Serializable;

/**
 * Holds configuration parameters for OutputMarking.
 * 
 */
public class OutputMarkingMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean invert = false;
	private int lineLength = 0;
	private int lineThickness = 0;
	private int lineDistance = 0;

	/**
	 * All four duplicate fields start null. A caller that unboxes one, for example into an int,
	 * must check for null first or it gets a NullPointerException.
	 */
	private Boolean duplicate = null;
	private Integer duplicateShiftX = null;
	private Integer duplicateShiftY = null;
	private Boolean duplicateInvert = null;

	/**
	 * Default constructor
	 */
	public OutputMarkingMetadata() {
	}

	/**
	 * @param metadata
	 */
	public OutputMarkingMetadata(OutputMarkingMetadata metadata) {
		// Copies all eight fields. The wrapper references are shared, which does no harm because
		// Boolean and Integer are immutable.
		this.invert = metadata.invert;
		this.lineLength = metadata.lineLength;
		this.lineThickness = metadata.lineThickness;
		this.lineDistance = metadata.lineDistance;
		this.duplicate = metadata.duplicate;
		this.duplicateShiftX = metadata.duplicateShiftX;
		this.duplicateShiftY = metadata.duplicateShiftY;
		this.duplicateInvert = metadata.duplicateInvert;
	}

	public boolean getInvert() {
		return invert;
	}

	public void setInvert(boolean invert) {
		this.invert = invert;
	}

	public int getLineLength() {
		return lineLength;
	}

	public void setLineLength(int lineLength) {
		this.lineLength = lineLength;
	}

	public int getLineThickness() {
		return lineThickness;
	}

	public void setLineThickness(int lineThickness) {
		this.lineThickness = lineThickness;
	}

	public int getLineDistance() {
		return lineDistance;
	}

	public void setLineDistance(int lineDistance) {
		this.lineDistance = lineDistance;
	}

	public Boolean getDuplicate() {
		return duplicate;
	}

	public void setDuplicate(Boolean duplicate) {
		this.duplicate = duplicate;
	}

	public Integer getDuplicateShiftX() {
		return duplicateShiftX;
	}

	public void setDuplicateShiftX(Integer duplicateShiftX) {
		this.duplicateShiftX = duplicateShiftX;
	}

	public Integer getDuplicateShiftY() {
		return duplicateShiftY;
	}

	public void setDuplicateShiftY(Integer duplicateShiftY) {
		this.duplicateShiftY = duplicateShiftY;
	}

	public Boolean getDuplicateInvert() {
		return duplicateInvert;
	}

	public void setDuplicateInvert(Boolean duplicateInvert) {
		this.duplicateInvert = duplicateInvert;
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public OutputMarkingMetadata clone() {
		// Uses the copy constructor rather than super.clone(), so no Cloneable is needed and the
		// copy has the same eight values.
		return new OutputMarkingMetadata(this);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints every field, and unset duplicate values show as null.
		return "OutputMarkingMetadata [invert=" + invert + ", lineLength=" + lineLength + ", lineThickness=" + lineThickness + ", lineDistance=" + lineDistance
				+ ", duplicate=" + duplicate + ", duplicateShiftX=" + duplicateShiftX + ", duplicateShiftY=" + duplicateShiftY + ", duplicateInvert=" + duplicateInvert
				+ "]";
	}

}
