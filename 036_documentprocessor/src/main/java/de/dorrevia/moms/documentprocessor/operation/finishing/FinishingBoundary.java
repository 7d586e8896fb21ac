/*
 * Which of two boundaries, start or end, a FinishingOperation is tied to.
 */
package de.dorrevia.moms.documentprocessor.operation.finishing;

public enum FinishingBoundary {
	START,
	END
}
