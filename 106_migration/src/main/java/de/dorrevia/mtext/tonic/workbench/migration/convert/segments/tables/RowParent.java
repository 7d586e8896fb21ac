/*
 * Holds rows built one at a time: get, then fill, then flush, with a link to its own parent.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.tables;

interface RowParent
{
	RowSegment getNewOrExistingRowSegment();
	
	void flushExistingRowSegment();
	
	RowParent getParent();
}
