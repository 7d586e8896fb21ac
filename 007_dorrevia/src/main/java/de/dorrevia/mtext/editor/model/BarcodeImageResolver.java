package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.config.BarcodeEngine;

import java.awt.image.RenderedImage;

/**
 * Interface for a resolver that generates images for given {@link BarcodeImageData}s with {@link Barcode} data.
 */
public interface BarcodeImageResolver
{
	/**
	 * Variant that takes horizontal and vertical scaling factors.
	 */
	public RenderedImage resolveImage(BarcodeImageData barcodeImageData, double horizontalScaling, double verticalScaling);
	
	public RenderedImage resolveImage(BarcodeImageData barcodeImageData);
	
	/**
	 * Reports which barcode engine the resolver works with.
	 */
	BarcodeEngine getBarcodeEngine();
}
