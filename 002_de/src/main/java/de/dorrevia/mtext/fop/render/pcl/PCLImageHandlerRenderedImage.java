/*
 * Bakes raster images for PCL and, when they are drawn, replays them through PCL macros if the
 * document handler has a macro manager. Direct painting through handleImage is refused, so images
 * must go through bake. Bake returns null when the key has no dimension; otherwise it stores the
 * baked data and returns a drawable object holding the key and the image's transparency. On
 * drawing, the cursor is moved to the image's transformed upper-left corner, and then a macro
 * keyed by URI, dimension, cropped size and hint colour is invoked if already recorded, or else
 * recorded from the baked bytes.
 */
package de.dorrevia.mtext.fop.render.pcl;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.bake.BakeEnvironment;
import org.apache.fop.render.bake.BakeKey;
import org.apache.fop.render.bake.BakedImage;
import org.apache.fop.render.bake.BakedImageDrawFailedException;
import org.apache.fop.render.pcl.PCLPrintEnvironment;
import org.apache.fop.render.pcl.PCLRenderingContext;
import org.apache.fop.util.ColorUtil;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;

public class PCLImageHandlerRenderedImage extends org.apache.fop.render.pcl.PCLImageHandlerRenderedImage {
	/**
	 * {@inheritDoc}
	 */
	public int getPriority() {
		return 200;
	}

	/**
	 * {@inheritDoc}
	 */
	public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle position) throws IOException {
		// Every call fails; this handler produces output only through bake and the returned
		// object's draw.
		throw new IllegalStateException("Call to handleImage() in ImageBaker() is not allowed.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BakedImage bake(Image image, RenderingContext context, Rectangle position, BakeKey key, BakeEnvironment environment) {
		// Without a dimension no baked image is produced, and null is returned before the image
		// data is touched.
		if (key.getDimension() == null) {
			return null;
		}
		// This is a java.awt.Transparency constant taken from the raster's colour model. It is
		// passed both to bakeImageData and to the baked image, so draw can fetch the data and
		// build the key for the same transparency.
		int imageTransparency = ((ImageRendered)image).getRenderedImage().getColorModel().getTransparency();
		bakeImageData(image, context, position, key, environment, imageTransparency);
		return new PCLBakedRenderedImageWithMacroSupport(key, imageTransparency);
	}
	
	/**
	 * Paint image with macro support.
	 */
	private static final class PCLBakedRenderedImageWithMacroSupport extends PCLBakedRenderedImage {
		private static final long serialVersionUID = 1L;

		/**
	     * Constructor.
	     * 
	     * @param baseKey base bake key
	     * @param imageTransparency image transparency type
	     */
	    public PCLBakedRenderedImageWithMacroSupport(BakeKey baseKey, int imageTransparency) {
	    	super(baseKey, imageTransparency);
	    }

		/**
	     * {@inheritDoc}
	     * 
	     * Uses support of macros to paint the image.
	     */
		@Override
		public void draw(RenderingContext context, Rectangle position, BakeEnvironment environment) throws BakedImageDrawFailedException, IOException {
	        PCLDocumentHandler  documentHandler    = (PCLDocumentHandler) context.getUserAgent().getDocumentHandler();
	        PCLImageMacroManager imageMacroManager = documentHandler.getImageMacroManager();
	        // With no macro manager configured, the image is drawn the inherited way, with no
	        // macro caching.
	        if (imageMacroManager != null) {
	        	drawWithMacroManager(context, position, environment, imageMacroManager);
	        } else {
	        	super.draw(context, position, environment);
	        }
		}
		
		/**
		 * Draw with support of macro manager.
		 * 
		 * @param context context
		 * @param position position
		 * @param environment environment
		 * @param imageMacroManager macro manager
		 */
	    private void drawWithMacroManager(RenderingContext context, Rectangle position, BakeEnvironment environment, PCLImageMacroManager imageMacroManager) throws IOException, BakedImageDrawFailedException {
	        PCLRenderingContext pclContext            = (PCLRenderingContext) context;
	        // Output goes to the rendering context's generator, not one fetched from the document
	        // handler.
	        org.apache.fop.render.pcl.PCLGenerator gen = pclContext.getPCLGenerator();
	        Point2D             transformedImageULCorner = getRectangleULCorner(pclContext, position);
	        // The cursor is positioned before startMacro, so the positioning command stays outside
	        // the macro body; one recorded macro can then be replayed at any position.
	        gen.setCursorPos(transformedImageULCorner.getX(), transformedImageULCorner.getY());
        	String macroKey = makeMacroKey(mBaseKey, pclContext, position);
        	if (imageMacroManager.findMacro(macroKey)) {
        		imageMacroManager.invokeMacro(macroKey, gen);
    		} else {
    			// Baked data is fetched only on a miss, and before the macro definition is opened,
    			// so a failed fetch leaves no half-open macro.
    			PCLBakedRenderedImageData data = getData(context, position, environment, mImageTransparency);
    			imageMacroManager.startMacro(macroKey, gen);
        		// The baked PCL bytes become the macro body as they are, together with the
        		// environment that was stored when the image was baked.
        		gen.getOutputStream().write(data.mData);
        		imageMacroManager.endMacro(macroKey, gen, data.mPrintEnvironment);
    		}
	        // update print environment from macro (macro can have modified it)
	        PCLPrintEnvironment macroEnv = imageMacroManager.getMacroPrintEnvironment(macroKey);
	        if (macroEnv != null) {
	        	PCLDocumentHandler documentHandler = (PCLDocumentHandler) context.getUserAgent().getDocumentHandler();
	        	documentHandler.getPrintEnvironment().update(macroEnv);
	        }
	    }
	    
	    /**
	     * make macro key
	     */
	    private String makeMacroKey(BakeKey key, PCLRenderingContext context, Rectangle position) {
	        StringBuilder stringBuilder = new StringBuilder();
	        stringBuilder.append(key.getURI());
	        stringBuilder.append("(");
	        stringBuilder.append(key.getDimension());
	        stringBuilder.append("), ");
	        // The cropped size and hint colour are derived again from the current position,
	        // transparency and context, so the key reflects how this particular placement is
	        // clipped.
	        PCLBakeKeyCustomData customData = PCLImageHandlerRenderedImage.deriveBakeKeyCustomData(position, mImageTransparency, context);
	        // Unlike the Graphics2D key, the crop part is always present; for example "uri(dim),
	        // cropped=[x,y]" followed by the hint colour string with no separator.
	        stringBuilder.append("cropped=[");
	        stringBuilder.append(customData.mCroppedSize.getX());
	        stringBuilder.append(',');
	        stringBuilder.append(customData.mCroppedSize.getY());
	        stringBuilder.append(']');
	        Color backgroundHintColor = customData.mBackgroundHintColor;
	        if (backgroundHintColor != null) {
	            stringBuilder.append(ColorUtil.colorToString(backgroundHintColor));
	        }
	        return stringBuilder.toString();
	    }
	}
}
