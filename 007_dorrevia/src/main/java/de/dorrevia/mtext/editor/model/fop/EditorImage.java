package de.dorrevia.mtext.editor.model.fop;

import java.awt.Dimension;
import java.awt.image.RenderedImage;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;

/**
 * Extends the image object to add information that helps us
 * to cache the different rendered image instances.
 */
public class EditorImage extends ImageRendered
{
	/**
	 * Constructor.
	 * 
	 * @param info the ImageInfo for this image.
	 * @param red the rendered image to store at in the fop framework.
	 * @param dimension the dimension of the image or null.
	 */
	public EditorImage(ImageInfo info, RenderedImage red, Dimension dimension)
	{
		super(info, red);
		// Stored as a copy so that later changes to the caller's Dimension do not affect canReuse.
		mDimension = dimension == null ? null : new Dimension(dimension.width, dimension.height);
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.xmlgraphics.image.loader.impl.AbstractImage#getFlavor()
	 */
	public ImageFlavor getFlavor()
	{
		return IMAGE_FLAVOR_EDITOR;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.xmlgraphics.image.loader.impl.AbstractImage#isCacheable()
	 */
	public boolean isCacheable()
	{
		// Each instance is cacheable; canReuse decides which cached size fits a request.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.xmlgraphics.image.loader.impl.AbstractImage#canReuse(org.apache.xmlgraphics.image.loader.ImageManager, java.util.Map, org.apache.xmlgraphics.image.loader.ImageSessionContext)
	 */
	public boolean canReuse(ImageManager imageManager, Map hints, ImageSessionContext session)
	{
		Dimension requestedDimension = (Dimension)hints.get(TARGET_DIMENSION);
		// A cached instance is reused only for the same target size. An image stored without a
		// size matches only requests without a size.
		return requestedDimension == null ? mDimension == null : requestedDimension.equals(mDimension);
	}

	/** Own image flavour used for caching the rendered images. */
	public static final ImageFlavor IMAGE_FLAVOR_EDITOR = new ImageFlavor("editor");

	/** Used to store the target dimension of the scaled image. */
	public static Object TARGET_DIMENSION = "TARGET_DIMENSION";
	/** The requested dimension. */
	private final Dimension mDimension;

}
