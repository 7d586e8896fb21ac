/*
 * A marking format drawn as a barcode. On top of the base format's name, position and locations,
 * it keeps one BarcodeMetadata object, which is null until set.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeMetadata;

import java.io.Serializable;

/**
 * A marking printed as a barcode.
 */
public class BarcodeMarkingFormat extends MarkingFormat implements Serializable
{
	private static final long serialVersionUID = 1L;

	private BarcodeMetadata barcodeMetadata;

	public BarcodeMetadata getBarcodeMetadata()
	{
		return barcodeMetadata;
	}

	public void setBarcodeMetadata( BarcodeMetadata barcodeMetadata )
	{
		this.barcodeMetadata = barcodeMetadata;
	}
}
