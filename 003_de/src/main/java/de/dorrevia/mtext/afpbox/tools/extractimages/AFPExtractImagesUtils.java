package de.dorrevia.mtext.afpbox.tools.extractimages;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Some static utility methods of the AFP Extract Images tool.
 */
public class AFPExtractImagesUtils
	{
	private static final AffineTransform IDENTITY = new AffineTransform();

	private AFPExtractImagesUtils()
		{
		}

	/**
	 * Work around the "IIOException: Can't create an ICC Profile" problem. <code>BufferedImages</code> with non-sRGB color spaces cause
	 * large trouble.
	 *
	 * @param image
	 *          The image.
	 * @return The original image, or a new version of the image in sRGB.
	 */
	public static BufferedImage workaroundImageIOWriteProblems(BufferedImage image)
		{
		// sRGB images are passed through unchanged, and every other color space, CMYK included, is
		// converted.
		if (image.getColorModel().getColorSpace().isCS_sRGB())
			return image;
		else
			return convertToSRGB(image);
		}

	private static BufferedImage convertToSRGB(BufferedImage image)
		{
		// ARGB is chosen only when the source has alpha, so transparency is kept and opaque images
		// stay RGB.
		BufferedImage convertedImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getColorModel().hasAlpha()
				? BufferedImage.TYPE_INT_ARGB
				: BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = convertedImage.createGraphics();
		try
			{
			g2d.drawRenderedImage(image, IDENTITY);
			}
		finally
			{
			// Released in finally so the graphics context is freed even if drawing throws.
			g2d.dispose();
			}
		return convertedImage;
		}
	}
