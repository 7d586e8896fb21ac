/*
 * An immutable document operation that carries a selected printer name as a string. It has no
 * equals or hashCode, so instances compare by identity.
 */
package de.dorrevia.moms.documentprocessor.operation.selectedprinter;

import de.dorrevia.moms.documentprocessor.operation.DocumentOperation;

import java.io.Serializable;

public class SetSelectedPrinterOperation implements Serializable, DocumentOperation {
	private static final long serialVersionUID = 1L;

	private final String mSelectedPrinter;

	public SetSelectedPrinterOperation(String selectedPrinter) {
		this.mSelectedPrinter = selectedPrinter;
	}

	public String getSelectedPrinter() {
		return this.mSelectedPrinter;
	}

	@Override
	public String toString() {
		return "SetSelectedPrinterOperation [mSelectedPrinter=" + mSelectedPrinter + "]";
	}
}
