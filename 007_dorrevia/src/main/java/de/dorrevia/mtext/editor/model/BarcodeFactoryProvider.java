package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.config.BarcodeEngine;

/**
 * Provides method to get {@link AbstractBarcodeFactory} for a combination of {@link BarcodeImageResolver} and
 * {@link BarcodeEngine} to use.
 */
public final class BarcodeFactoryProvider
{
	private BarcodeFactoryProvider()
	{
		// utility class, no instances
	}
	
	/**
	 * Returns the {@link AbstractBarcodeFactory} to be used for a given resolver and barcode engine.
	 * 
	 * @param resolver resolver used for the barcode images
	 * @param barcodeEngine barcode engine to use
	 * @return {@link AbstractBarcodeFactory} to be used
	 */
	public static final AbstractBarcodeFactory getBarcodeFactory(BarcodeImageResolver resolver, BarcodeEngine barcodeEngine)
	{
		AbstractBarcodeFactory barcodeFactory = null;
		// Only BARCODE4J yields a factory. Any other engine, including null, returns null, so
		// callers must check the result.
		if(BarcodeEngine.BARCODE4J.equals(barcodeEngine))
		{
			barcodeFactory = new Barcode4jBarcodeFactory(resolver);
		}
		return barcodeFactory;
	}
}
