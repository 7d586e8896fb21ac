package de.dorrevia.mtext.compare.bitmap;

import java.awt.image.BufferedImage;

/**
 * Custom object for handling page rendering and queueing.
 */
public class PageWrapper 
{
	private BufferedImage mPage = null;
	/**
	 * true marks the end of the page queue; it never carries an image.
	 */
	private Boolean mStopper = false;
	
	
	/**
	 * Fake creator of Page in case the rendering has been finished and queued reading of bitmap should be finished. 
	 * This is signalised by empty / null page.
	 */
	public PageWrapper()
	{
		mStopper = true;
	}
	
	
	public PageWrapper(BufferedImage page)
	{
		mPage = page;
	}


	public Boolean isStopper() {
		return mStopper;
	}


	public BufferedImage getPage() {
		return mPage;
	}	
}
