/*
 * Holds an ImageHandling value and a replacement string, both fixed by the constructor and only
 * read back through the two getters.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.tonic.render.html.config.ImageHandling;

@SuppressWarnings("CdiManagedBeanInconsistencyInspection")
public class ImageMapping
{
	private final ImageHandling   mImageHandling;
	private final String          mReplacement;

	/**
	 * Neither argument is checked, so a null is stored and later returned as given.
	 */
	public ImageMapping(ImageHandling imageHandling, String replacement)
	{
		mImageHandling = imageHandling;
		mReplacement = replacement;
	}

	public ImageHandling getImageHandling()
	{
		return mImageHandling;
	}

	public String getReplacement()
	{
		return mReplacement;
	}
}
