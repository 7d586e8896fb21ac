/*
 * Converts AWT images to SWT image data and shrinks SWT images by an integer factor. Downsampling
 * averages each square block of source pixels, with each colour weighted by its alpha.
 */
package de.dorrevia.mtext.workbench.common.swt;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

public class SWTImageUtil {
	
	/**
	 * Copies pixel by pixel into a 32-bit direct palette with red, green and blue masks. getRGB
	 * returns packed ARGB, so for 0x80FF0000 the alpha is 0x80 (128) and the stored pixel is
	 * 0xFF0000.
	 */
	public static ImageData convertToSWT(BufferedImage bufferedImage){
		int w = bufferedImage.getWidth();
		int h = bufferedImage.getHeight();
		
		int depth = 32;
		PaletteData palette = new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);
		
		ImageData result = new ImageData(w, h, depth, palette);

		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = bufferedImage.getRGB(x, y);
				int alpha = (rgb >> 24)&0xff;
				rgb &= 0xFFFFFF;
				result.setPixel(x,y,rgb);
				result.setAlpha(x, y, alpha);
			}
		}
		return result;
	}

	/**
	 * Returns a new Image on the source's device. The caller owns it and must dispose it.
	 */
	public static Image downSample(Image srcImage, int factor) {
		ImageData srcImageData = srcImage.getImageData();
		ImageData dstImageData = downSample(srcImageData, factor);
		return new Image(srcImage.getDevice(), dstImageData);
	}

	/**
	 * Each output pixel averages a factor-by-factor block, and integer division drops leftover
	 * edge pixels: factor 2 on a 5x5 image gives 2x2 and ignores the last row and column. A factor
	 * of 0 throws ArithmeticException.
	 */
	public static ImageData downSample(ImageData srcImageData, int factor) {

		int srcWidth = srcImageData.width;
		int srcHeight = srcImageData.height;

		// Berechnung Standard Destination -Image Dimensionen
		int dstWidth = srcWidth / factor;
		int dstHeight = srcHeight / factor;

		// Ziel-Image erstellen mit PaletteData des SourceImageData (indizierte Paletten werden zu direkter 24-Bit-Palette)
		PaletteData palette = srcImageData.palette;
		// Direct palettes keep the source palette and depth. Indexed ones become 24-bit direct,
		// since averaged colours need not exist in the palette.
		PaletteData dstPalette = palette.isDirect ? palette : new PaletteData(0xFF0000, 0x00FF00, 0x0000FF);
		ImageData dstImageData = new ImageData(dstWidth, dstHeight, palette.isDirect ? srcImageData.depth : 24, dstPalette);

		for (int y = 0; y < dstHeight; y++) {
			for (int x = 0; x < dstWidth; x++) {
				int srcX = x * factor;
				int srcY = y * factor;
				long accumRed = 0;
				long accumGreen = 0;
				long accumBlue = 0;
				long accumAlpha = 0;

				for (int j = 0; j < factor; j++) {
					for (int i = 0; i < factor; i++) {
						int srcValue = srcImageData.getPixel(srcX + i, srcY + j);

						// SWT returns 255 here when the image has no alpha data, so opaque images
						// average plainly.
						int alphaValue = srcImageData.getAlpha(srcX + i, srcY + j);

						/*
						 * Werte aus Quell-Image auslesen. Dieses Vorgehen ist
						 * nicht gerade performant
						 */
						RGB srcRgb = palette.getRGB(srcValue);
						accumRed += srcRgb.red * alphaValue;
						accumGreen += srcRgb.green * alphaValue;
						accumBlue += srcRgb.blue * alphaValue;
						accumAlpha += alphaValue;
					}
				}

				// Farbwerte mit Alpha gewichtet mitteln, Alpha ueber die Flaeche mitteln
				long colorDivider = accumAlpha > 0 ? accumAlpha : 1;
				int factorSqr = factor * factor;
				accumRed /= (colorDivider);
				accumGreen /= (colorDivider);
				accumBlue /= (colorDivider);
				accumAlpha /= (factorSqr);

				// Berechnung RGB-Int-Wert
				int dstPixelValue = dstPalette.getPixel(new RGB((int) accumRed, (int) accumGreen, (int) accumBlue));

				dstImageData.setPixel(x, y, dstPixelValue);
				dstImageData.setAlpha(x, y, (int) accumAlpha);
			}
		}
		return dstImageData;
	}
}
