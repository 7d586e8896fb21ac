package de.dorrevia.moms.documentprocessor.operation.targetarea;

/**
 * Enumeration for defining the type of intersection between a target area and a text box.
 * @see ChangeFontOperation
 */
public enum IntersectionType
{
	/**
	 * Used by every TargetRectangleOperation subclass, not only ChangeFontOperation.
	 */
	FULL,
	PARTIAL
}
