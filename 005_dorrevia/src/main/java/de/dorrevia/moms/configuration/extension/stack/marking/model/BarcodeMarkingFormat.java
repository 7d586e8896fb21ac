package de.dorrevia.moms.configuration.extension.stack.marking.model;

import java.io.Serializable;

/**
 * A marking printed as a barcode.
 */
public class BarcodeMarkingFormat extends MarkingFormat implements Serializable
{
	private static final long serialVersionUID = 1L;
}
