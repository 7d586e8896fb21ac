/*
 * Paint that packs a source paint and a texture paint into one raster, pixel by pixel, without
 * applying any operation. For each requested rectangle, both inner paint contexts produce rasters
 * over the same area. Each pixel's source RGBA and texture RGBA become eight bytes in an output
 * raster whose layout comes from PCLCombiningColorModel. Whatever consumes this paint can
 * therefore read both colours per pixel later.
 */
package de.dorrevia.mtext.pclbox.paint.mergecontrol;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Creates AWT paint combining a source paint and a texture paint into one raster which holds the
 * RGBA values of both paints per pixel (see PCLCombiningColorModel).
 */
public class PCLMergeControlPaintCombining implements Paint {
	
	private final Paint mSourcePaint;
	private final Paint mTexturePaint;
	
	public PCLMergeControlPaintCombining(Paint sourcePaint, Paint texturePaint) {
		mSourcePaint = sourcePaint;
		mTexturePaint = texturePaint;
	}

	@Override
	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		// Both inner contexts are created once per createContext with the same arguments, so their
		// rasters cover identical device areas and line up pixel for pixel.
		final PaintContext mSourcePaintContext = mSourcePaint.createContext(cm, deviceBounds, userBounds, xform, hints);
		final PaintContext mTexturePaintContext = mTexturePaint.createContext(cm, deviceBounds, userBounds, xform, hints);
		
		return new PaintContext() 
		{
			@Override
			public Raster getRaster(int x, int y, int w, int h) {
				// getColorModel returns a new PCLCombiningColorModel on every call. The output
				// raster's layout therefore depends on that class producing eight byte elements
				// per pixel.
				final ColorModel outColorModel = getColorModel();
				final ColorModel sourceColorModel = mSourcePaintContext.getColorModel();
				final ColorModel textureColorModel = mTexturePaintContext.getColorModel();
				
				final WritableRaster out = outColorModel.createCompatibleWritableRaster(w, h);
				final Raster source = mSourcePaintContext.getRaster(x, y, w, h);
				final Raster texture = mTexturePaintContext.getRaster(x, y, w, h);
				
				final byte[] outDataCache = new byte[8]; // RGBA(source) and RGBA(texture) in one array, each 8 bit
				// Reading pixel (0,0) with a null array lets each raster allocate a data element
				// array of its own type. That array is then reused for every pixel, avoiding a new
				// one per pixel.
				Object sourceDataCache = source.getDataElements(0, 0, null);
				Object textureDataCache = texture.getDataElements(0, 0, null);
				
				for (int yi = 0; yi < h; yi++) {
					for (int xi = 0; xi < w; xi++) {
						source.getDataElements(xi, yi, sourceDataCache);
						// Channel values 0–255 are narrowed to bytes. The bit pattern is kept, so
						// 200 is stored as -56 and reads back as 200 when masked with 0xFF.
						outDataCache[0] = (byte)sourceColorModel.getRed(sourceDataCache);
						outDataCache[1] = (byte)sourceColorModel.getGreen(sourceDataCache);
						outDataCache[2] = (byte)sourceColorModel.getBlue(sourceDataCache);
						outDataCache[3] = (byte)sourceColorModel.getAlpha(sourceDataCache);
						
						texture.getDataElements(xi, yi, textureDataCache);
						outDataCache[4] = (byte)textureColorModel.getRed(textureDataCache);
						outDataCache[5] = (byte)textureColorModel.getGreen(textureDataCache);
						outDataCache[6] = (byte)textureColorModel.getBlue(textureDataCache);
						outDataCache[7] = (byte)textureColorModel.getAlpha(textureDataCache);
						
						// Bytes 0–3 hold the source RGBA and bytes 4–7 hold the texture RGBA for
						// the same pixel.
						out.setDataElements(xi, yi, outDataCache);
					}
				}
				
				return out;
			}
			
			@Override
			public ColorModel getColorModel() {
				return new PCLCombiningColorModel();
			}

			@Override
			public void dispose() {
				// Disposing this context disposes both inner contexts it owns.
				mSourcePaintContext.dispose();
				mTexturePaintContext.dispose();
			}
		};
	}

	@Override
	public int getTransparency() {
		// The combined raster carries both alphas as data rather than as coverage, so the paint as
		// a whole reports itself opaque.
		return Paint.OPAQUE; // single layer: combined source / texture
	}
}
