package de.dorrevia.mtext.workbench.common.swt;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public class SWTImageUtil {
	
	/**
	 * Copies RGB into a 32-bit direct palette and alpha separately. For example, ARGB 0x80FF0000
	 * gives pixel 0xFF0000 and alpha 128.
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

	public static Image downSample(Image srcImage, int factor) {
		ImageData srcImageData = srcImage.getImageData();
		ImageData dstImageData = downSample(srcImageData, factor);
		// The returned Image is new and belongs to the caller, who must dispose it. The source
		// image is left untouched.
		return new Image(srcImage.getDevice(), dstImageData);
	}

	/**
	 * Box-filters factor x factor blocks. The factor must be at least 1 (0 divides by zero), and
	 * leftover edge pixels are dropped: 101x50 at factor 2 gives 50x25.
	 */
	public static ImageData downSample(ImageData srcImageData, int factor) {

		int srcWidth = srcImageData.width;
		int srcHeight = srcImageData.height;

		// Berechnung Standard Destination -Image Dimensionen
		int dstWidth = srcWidth / factor;
		int dstHeight = srcHeight / factor;

		// Ziel-Image erstellen mit PaletteData des SourceImageData
		PaletteData palette = srcImageData.palette;
		ImageData dstImageData = new ImageData(dstWidth, dstHeight, srcImageData.depth, palette);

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

						int alphaValue = srcImageData.getAlpha(srcX + i, srcY + j);

						/*
						 * Werte aus Quell-Image auslesen. Dieses Vorgehen ist
						 * nicht gerade performant
						 */
						accumRed += ((srcValue & palette.redMask) >> (-palette.redShift) & 0xFF)
								* alphaValue;
						accumGreen += ((srcValue & palette.greenMask) >> (-palette.greenShift) & 0xFF)
								* alphaValue;
						accumBlue += ((srcValue & palette.blueMask) >> (-palette.blueShift) & 0xFF)
							* alphaValue;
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
				int dstPixelValue = (int) accumRed << (-palette.redShift)
						| (int) accumGreen << (-palette.greenShift)
						| (int) accumBlue << (-palette.blueShift);

				dstImageData.setPixel(x, y, dstPixelValue);
				dstImageData.setAlpha(x, y, (int) accumAlpha);
			}
		}
		return dstImageData;
	}
}
