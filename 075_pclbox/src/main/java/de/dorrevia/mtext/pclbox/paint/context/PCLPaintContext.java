/*
 * Holds the printer resolution and a non-empty list of printer fonts used while painting, both
 * fixed once constructed.
 */
package de.dorrevia.mtext.pclbox.paint.context;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLUnboundFont;

import java.util.Collections;
import java.util.List;

public class PCLPaintContext
{
	/**
	 * Number of printer dots per inch.
	 */
	public final double mDPI;

	public final List<PCLUnboundFont> mPrinterFonts;


	/**
	 * Goes through the checking constructor with the source's values, so the copy shares the same
	 * underlying font list.
	 */
	public PCLPaintContext(PCLPaintContext src)
	{
		this(src.mDPI, src.mPrinterFonts);
	}


	public PCLPaintContext(double dpi, List<PCLUnboundFont> printerFonts)
	{
		if (printerFonts == null)
			throw new IllegalArgumentException("Null is not allowed here.");
		if (printerFonts.isEmpty())
			throw new IllegalArgumentException("The printer font list must not be empty.");

		mDPI = dpi;
		// Callers get a read-only view, but changes made through the list passed in still show
		// through it.
		mPrinterFonts = Collections.unmodifiableList(printerFonts);
	}
}
