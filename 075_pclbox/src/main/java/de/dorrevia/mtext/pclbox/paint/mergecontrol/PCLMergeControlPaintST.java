/*
 * Paint that applies a logical operation per pixel to a texture paint and a source paint against a
 * destination fixed at black. It produces an ARGB result that takes its alpha from the source.
 * Both inner paints are rendered in the default RGB colour model over the same area. Each pixel is
 * then read from both rasters and combined channel by channel through PCLLogicalOperation.apply.
 * Pixels that are skipped stay at zero in the new output raster, which means fully transparent.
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
 * Paint applying the logical operation to the pixels of a source paint and a texture paint
 * against a black destination.
 */
public class PCLMergeControlPaintST implements Paint {
	
	private final Paint mSourcePaint;
	private final Paint mTexturePaint;
	private final PCLLogicalOperation mLogicalOperation;
	
	public PCLMergeControlPaintST(Paint sourcePaint, Paint texturePaint, PCLLogicalOperation logicalOperation) {
		mSourcePaint = sourcePaint;
		mTexturePaint = texturePaint;
		mLogicalOperation = logicalOperation;
	}

	@Override
	public PaintContext createContext(ColorModel preferredCM, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		// The default ARGB model is used for both inner contexts and for the output, whatever
		// colour model the caller prefers.
		final ColorModel dstOutColorModel = ColorModel.getRGBdefault();
		final PaintContext mSourcePaintContext = mSourcePaint.createContext(dstOutColorModel, deviceBounds, userBounds, xform, hints);
		final PaintContext mTexturePaintContext = mTexturePaint.createContext(dstOutColorModel, deviceBounds, userBounds, xform, hints);
		
		return new PaintContext() {
			@Override
			public Raster getRaster(int x, int y, int w, int h) {
				Raster src = mSourcePaintContext.getRaster(x, y, w, h);
				Raster texture = mTexturePaintContext.getRaster(x, y, w, h);
				
				// A freshly created raster is all zeros, so any pixel the loop skips comes out as
				// transparent black.
				WritableRaster dstOut = dstOutColorModel.createCompatibleWritableRaster(w, h);
				Object srcDataCache = src.getDataElements(0, 0, null);
				Object textureDataCache = texture.getDataElements(0, 0, null);
				Object outDstDataCache = dstOut.getDataElements(0, 0, null);
				
				final ColorModel srcColorModel = mSourcePaintContext.getColorModel();
				final ColorModel textureColorModel = mTexturePaintContext.getColorModel();
				
				for (int yi = 0; yi < h; yi++) {
					for (int xi = 0; xi < w; xi++) {
						texture.getDataElements(xi, yi, textureDataCache);
						int textureA = textureColorModel.getAlpha(textureDataCache);
						src.getDataElements(xi, yi, srcDataCache);
						int sourceA = srcColorModel.getAlpha(srcDataCache);
						int sourceR = srcColorModel.getRed(srcDataCache);
						int sourceG = srcColorModel.getGreen(srcDataCache);
						int sourceB = srcColorModel.getBlue(srcDataCache);
						
				        // A fully transparent source pixel is never written and stays transparent.
				        if (sourceA != 0) {
					        // For example, with a transparent texture pixel, a source of
					        // (255,255,255) still goes through the operation, but (255,0,0) is
					        // skipped.
					        if (textureA == 0) {
					        	// transparent texture pixel:
					        	// set only white source pixels, otherwise leave the output pixel unset
					        	if (sourceR != 255 || sourceG != 255 || sourceB != 255) {
					        		continue;
					        	}
					        }
					        
					        final int textureR = textureColorModel.getRed(textureDataCache);
					        final int textureG = textureColorModel.getGreen(textureDataCache);
					        final int textureB = textureColorModel.getBlue(textureDataCache);
		    				
		    				// logical operation on texture, source and destination
		    		        final int destinationR = 0; // destination is assumed black
		    		        final int destinationG = 0;
		    		        final int destinationB = 0;
		    				// Argument order is texture, source, destination, applied separately
		    				// to each colour channel.
		    				final int r = mLogicalOperation.apply(textureR, sourceR, destinationR);
		    				final int g = mLogicalOperation.apply(textureG, sourceG, destinationG);
		    				final int b = mLogicalOperation.apply(textureB, sourceB, destinationB);
		    				
		    				// The result keeps the source alpha, so partly transparent source
		    				// pixels stay partly transparent after the operation.
		    				final int a = sourceA; // copy alpha channel from source
		    				// Packs into the default ARGB int, for example a=255, r=255, g=0, b=0
		    				// gives 0xFFFF0000.
		    				final int rgb = (a << 24) | (r << 16) | (g << 8) | b;
		    				
		    				// Converts the packed int into the raster's own element form in the
		    				// reused cache before storing it.
		    				dstOutColorModel.getDataElements(rgb, outDstDataCache);
		    				dstOut.setDataElements(xi, yi, outDstDataCache);
		    			}
					}
				}
				
				return dstOut;
			}

			@Override
			public ColorModel getColorModel() {
				return dstOutColorModel;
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
		// Reports BITMASK because output pixels are either written with the source alpha or left
		// fully transparent.
		return Paint.BITMASK; // by possible transparent areas for source
	}
}
