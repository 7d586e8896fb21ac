/*
 * Header with the collection tag instead of a font version.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

public class TrueTypeCollectionOffsetTable extends OffsetTable {

	public TrueTypeCollectionOffsetTable() {
		// 'ttcf'
		super(1953784678);
	}
}
