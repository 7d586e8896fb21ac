package de.dorrevia.mtext.editor.model.fop;

import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.apache.xmlgraphics.image.loader.spi.ImageConverter;
import org.apache.xmlgraphics.image.loader.util.ImageURIUtil;
import org.apache.xmlgraphics.util.bitmap.BitmapImageUtil;

/**
 * Converter from rendered image to our own EditorImage.
 * The main difference to the default ImageConverterRendered2BufferedImage
 * is that we add a dimension parameter to allow several instances of the
 * same image data in different dimensions within the image cache.
 */
public class ImageConverterRendered2Editor implements ImageConverter
{
	/*
	 * (non-Javadoc)
	 * @see org.apache.xmlgraphics.image.loader.spi.ImageConverter#convert(org.apache.xmlgraphics.image.loader.Image, java.util.Map)
	 */
	public Image convert(Image src, Map hints) throws ImageException, IOException
	{
		// May be null, meaning no target size; the image is then not scaled.
		Dimension dimension = (Dimension)hints.get(EditorImage.TARGET_DIMENSION);
		
		// The key for the image cache is based on the image URI.
		// Since we want to have different versions of the same image
		// we convert the URI to an URI including the size information:
		ImageInfo info = src.getInfo();
		String uri = info.getOriginalURI();
		uri = ImageURIUtil.addDimension(uri, dimension);
		// This rewrites the URI on the source's own ImageInfo, which then becomes the result's
		// info. Each size gets its own cache key.
		info.setOriginalURI(uri);
		
		// Now convert the image...
		RenderedImage image = ((ImageRendered)src).getRenderedImage();
		// The image is scaled to the requested dimension and converted
		// to sRGB if its colorspace is not sRGB already.
		boolean needsScaling = (dimension != null) && ((image.getWidth() != dimension.width) || (image.getHeight() != dimension.height));
		// Colour conversion is needed whenever the colour space differs from sRGB, even if no
		// scaling is requested.
		boolean needsColorConversion = !ColorSpace.getInstance(ColorSpace.CS_sRGB).equals(image.getColorModel().getColorSpace());
		if (needsScaling || needsColorConversion)
		{
			// dimension may be null here when only the colour space differs.
			image = BitmapImageUtil.convertTosRGB(image, dimension);
		}
		// We also store the requested dimension to check if this version can be reused.
		EditorImage result = new EditorImage(info, image, dimension);
		
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.xmlgraphics.image.loader.spi.ImageConverter#getTargetFlavor()
	 */
	public ImageFlavor getTargetFlavor()
	{
		return EditorImage.IMAGE_FLAVOR_EDITOR;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.apache.xmlgraphics.image.loader.spi.ImageConverter#getSourceFlavor()
	 */
	public ImageFlavor getSourceFlavor()
	{
		return ImageFlavor.RENDERED_IMAGE;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.xmlgraphics.image.loader.spi.ImageConverter#getConversionPenalty()
	 */
	public int getConversionPenalty()
	{
		// The image loader prefers converter chains with lower total penalty.
		return 10;
	}

}
