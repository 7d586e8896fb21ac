package de.dorrevia.mtext.compare.bitmap;

import de.dorrevia.mtext.imagediff.ImageDiff;

import java.awt.image.BufferedImage;

/**
 * Carries one page pair from CompareRunnable to its worker and on to the result queue.
 * pageCompareResult stays null when both run flags are false.
 */
public class PageDescriptor
{

	BufferedImage refImage = null;
	BufferedImage canImage = null;
	Boolean refRunning = true;
	Boolean canRunning = true;
	ImageDiff pageCompareResult = null;

	public PageDescriptor(PageWrapper refPage, PageWrapper canPage, BufferedImage refImage, BufferedImage canImage, Boolean refRunning, Boolean canRunning, int pageNumber)
	{
		super();
		this.refImage = refImage;
		this.canImage = canImage;
		this.refRunning = refRunning;
		this.canRunning = canRunning;
	}

}
