/*
 * Implemented by formatters that give access to a RowspanCellsRegister.
 */
package de.dorrevia.mtext.tonic.format;

public interface RowspanAwareParent {

	public RowspanCellsRegister getRowspanCellsRegister();

}
