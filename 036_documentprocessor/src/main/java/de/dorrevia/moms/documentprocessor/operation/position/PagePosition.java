package de.dorrevia.moms.documentprocessor.operation.position;

/**
 * The three page placements a SetPagePositionOperation can carry.
 */
public enum PagePosition {
	FRONT,
	BACK,
	NEXT
}
