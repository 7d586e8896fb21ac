/*
 * Pairs a rendered image with the resolution it was rasterized at, so that the preloader can turn
 * pixel size into physical size.
 */
package de.dorrevia.mtext.compare.bitmap;

import java.awt.image.RenderedImage;

/**
 * Wrapper for a <code>RenderedImage</code> object with a DPI value.
 *
 */
public class ImageWithDPI
{
	private RenderedImage mImage;
	private int mDPI;

	public ImageWithDPI(RenderedImage image, int dPI)
	{
		this.mImage = image;
		this.mDPI = dPI;
	}

	public RenderedImage getImage()
	{
		return mImage;
	}

	public void setImage(RenderedImage image)
	{
		mImage = image;
	}

	public int getDPI()
	{
		return mDPI;
	}

	public void setDPI(int dPI)
	{
		mDPI = dPI;
	}
	
	
}
