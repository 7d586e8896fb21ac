/*
 * Paints vector (Graphics2D) images into PCL output by writing into a temporary generator, which
 * is committed only after painting succeeds and rolled back otherwise. For PDFBox-flavoured
 * images, when the document handler has a macro manager, the output is recorded as a PCL macro.
 * The macro is keyed by URI, size, crop offset, rotation and background hint, so a later image
 * with an equal key replays the macro instead of being repainted. PDFBox and PCLBox images drawn
 * on HPGL graphics are painted through an unpaintable processor, which hands content it cannot
 * paint to an acceptor supplied by that graphics.
 */
package de.dorrevia.mtext.fop.render.pcl;

import de.dorrevia.mtext.unpaintable.UnpaintableAcceptor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.IOException;

import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.PainterWithFallbackUtil;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.pcl.PCLGraphics2D;
import org.apache.fop.render.pcl.PCLPrintEnvironment;
import org.apache.fop.render.pcl.PCLRenderingContext;
import org.apache.fop.render.unpaintable.G2DImagePainterViaUnpaintableProcessor;
import org.apache.fop.util.ColorUtil;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;
import org.apache.xmlgraphics.image.loader.util.BackgroundHintUtil;
import org.apache.xmlgraphics.java2d.Graphics2DImagePainter;
import org.apache.xmlgraphics.util.TransformUtil;

public class PCLImageHandlerGraphics2D extends org.apache.fop.render.pcl.PCLImageHandlerGraphics2D {
	
	/**
	 * {@inheritDoc}
	 */
	public int getPriority() {
		return 300;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException {
		// A new macro-aware painter is made per image; it has no fields, so no state carries over
		// between images.
		return PainterWithFallbackUtil.handleImage(new PCLGraphics2DPainterWithFallbackMacro(), context, image, pos);
	}

	/**
	 * Graphics2D painter with fallback that records PDFBox images as PCL macros.
	 */
	protected static class PCLGraphics2DPainterWithFallbackMacro extends PCLGraphics2DPainterWithFallback {
		
		/**
		 * Main constructor.
		 */
		public PCLGraphics2DPainterWithFallbackMacro() {
		}

		/** {@inheritDoc} */
	    public void paint(RenderingContext context, Image image, Rectangle pos) throws IOException
	    {
	    	// These casts require a PCL rendering context and this package's PCLDocumentHandler;
	    	// any other kind fails with a ClassCastException before any output is started.
	    	PCLRenderingContext pclContext      = (PCLRenderingContext) context;
	        ImageGraphics2D     imageG2D        = (ImageGraphics2D)     image;
	        PCLDocumentHandler  documentHandler = (PCLDocumentHandler)  context.getUserAgent().getDocumentHandler();
	        PCLImageMacroManager imageMacroManager = documentHandler.getImageMacroManager();
	        // Becomes true only after the commit below, so any exception thrown in between leads
	        // to a rollback in the finally block.
	        boolean             compiled        = false;

	        // try to compile into a temporary generator, different from the generator
	        // currently used for general output
	        try
	        {
	        	boolean     macroImage        = false;
	        	ImageFlavor flavor            = image.getFlavor();
	        	boolean     isPDFBoxG2D       = ImageFlavor.PDFBOX_G2D.equals(flavor);
	        	boolean     isPCLBoxG2D       = ImageFlavor.PCLBOX_G2D.equals(flavor);
	            // macros are only used for pdfbox images
				if (isPDFBoxG2D) {
					// Only PDFBox images are recorded as macros; PCLBox and other flavours are
					// painted in full every time.
					macroImage = true;
				}

	            // From here on, getPCLGenerator is expected to return the temporary generator, so
	            // the macro commands and the painted output land in the temporary output, not the
	            // general output.
	            documentHandler.startTemporaryGenerator();
	            PCLGenerator gen = documentHandler.getPCLGenerator();
	            boolean updatePrintEnvironment = true;
	            if (macroImage && imageMacroManager != null) {
                	// On a key hit the macro is invoked and nothing is painted. On a miss the
                	// painting is wrapped in startMacro/endMacro, so it is both printed and stored
                	// under the key.
                	String macroKey        = makeMacroKey(image.getInfo(), context, pos);
                	if (imageMacroManager.findMacro(macroKey)) {
                		imageMacroManager.invokeMacro(macroKey, gen);
                	} else {
                		imageMacroManager.startMacro(macroKey, gen);
		                paintImage(documentHandler, pclContext, isPDFBoxG2D, isPCLBoxG2D, gen, imageG2D, pos);
                		// The generator's environment is read after painting, so in execute mode
                		// the manager stores the state the macro leaves behind.
                		imageMacroManager.endMacro(macroKey, gen, gen.getPrintEnvironment());
                	}
	                // This is non-null only in execute invocation mode. An executed macro's state
	                // changes persist, so the generator adopts the recorded environment, including
	                // on a replay where nothing was painted here.
	                PCLPrintEnvironment macroEnv = imageMacroManager.getMacroPrintEnvironment(macroKey);
	                if (macroEnv != null) {
	                    gen.setPrintEnvironment(macroEnv);
	                    updatePrintEnvironment = true;
	                }
	            } else {
	                paintImage(documentHandler, pclContext, isPDFBoxG2D, isPCLBoxG2D, gen, imageG2D, pos);
	            }
		        // This is reached only if the macro handling and painting above did not throw.
		        documentHandler.commitTemporaryGenerator(updatePrintEnvironment);
		        compiled = true;
	        }
	        finally
	        {
	            if (!compiled)
	            {
	                // Discards whatever the failed attempt wrote, so a half-painted image or an
	                // unterminated macro definition never reaches the output.
	                documentHandler.rollbackTemporaryGenerator();
	            }
	        }
	    }
	    
	    /** Paints image using specific Graphics2D painter */
	    private void paintImage(PCLDocumentHandler documentHandler, PCLRenderingContext pclContext, boolean isPDFBoxG2D,
	                            boolean isPCLBoxG2D, PCLGenerator gen, ImageGraphics2D imageG2D, Rectangle pos) throws IOException
	    {
            try {
            	PCLGraphics2D          graphics = createGraphics2DInMillipoints(documentHandler, pclContext);
                Graphics2DImagePainter g2dp     = imageG2D.getGraphics2DImagePainter();
                
                // The unpaintable route applies only to PDFBox or PCLBox flavours, and only when
                // the graphics is the HPGL variant; otherwise the image's own painter is used
                // unchanged.
                if ((isPDFBoxG2D || isPCLBoxG2D) && (graphics instanceof org.apache.fop.render.pcl.PCLGraphics2DHpgl)) {
                    UnpaintableAcceptor unpaintableAcceptor = ((org.apache.fop.render.pcl.PCLGraphics2DHpgl) graphics).newUnpaintableAcceptor();
                    // The hint is derived with the same arguments as in makeMacroKey, so the
                    // colour used for painting matches the one encoded in the key.
                    Color               hintColor           = BackgroundHintUtil.deriveBackgroundHintColor(pclContext.getHints(), 1, 3);
                    if (unpaintableAcceptor != null) {
                    	// Converts device units at the document resolution to points; for example,
                    	// at 300 dpi toM is 72/300 = 0.24.
                    	double toM = 72.d / (double) documentHandler.getResolution(); 
	                    // paint through the unpaintable processor so unpaintable content is handed to the acceptor
	                    g2dp = new G2DImagePainterViaUnpaintableProcessor(g2dp, unpaintableAcceptor, toM, false, hintColor, 20000.0);
                    }
                }
                // set fixed working cursor position to match that used later in start/endRendering()
                gen.setCursorPos(0, 0);
                // startRendering, paint and endRendering must run in this order around the fixed
                // cursor position set above.
                graphics.startRendering();
                g2dp.paint(graphics, pos);
                graphics.endRendering();
            } finally {
                // Runs even when painting throws, so the group opened for the image is always
                // closed.
                endGroupWithIdentityTransform(pclContext);
            }			
	    }

	    /**
	     * Create macro key from image URI, size, crop position, rotation and background hint color.
	     * 
	     * @param imageInfo imageInfo
	     * @param context rendering context
	     * @param position rendered position
	     * @return macro key
	     */
	    private String makeMacroKey(ImageInfo imageInfo, RenderingContext context, Rectangle position) {
	        StringBuilder stringBuilder = new StringBuilder();
	 		stringBuilder.append(imageInfo.getOriginalURI());
			stringBuilder.append("(");
			stringBuilder.append(imageInfo.getSize());
			stringBuilder.append(")");
	        // The upper-left corner is transformed into page space; only a negative coordinate,
	        // meaning the image is cut off at the left or top, adds a crop part to the key.
	        Point2D transformedPoint  = ((PCLRenderingContext) context).transformedPoint(position.x, position.y);
	        if (transformedPoint.getX() < 0 || transformedPoint.getY() < 0) {
		        stringBuilder.append("cropped=[");
		        // Math.min keeps only negative offsets; for example, the point (-12.5, 40) gives
		        // "cropped=[-12.5,0.0]".
		        stringBuilder.append(Math.min(0d, transformedPoint.getX()));
		        stringBuilder.append(',');
		        stringBuilder.append(Math.min(0d, transformedPoint.getY()));
		        stringBuilder.append(']');
	        }
	        // Rotation is always appended, directly after the size or crop part with no separator,
	        // so the same image at 0 and 90 degrees gets two macros.
	        int rotation = TransformUtil.getRotationAngle(context.getTransform());
	        stringBuilder.append("rotation=" + rotation);
	        
			// A hint colour adds ",backgroundHintColor=..." to the key; when there is no hint, the
			// key simply ends after the rotation.
			Color backgroundHintColor = BackgroundHintUtil.deriveBackgroundHintColor(context.getHints(), 1, 3);
			if (backgroundHintColor != null) {
				stringBuilder.append(",backgroundHintColor=");
				stringBuilder.append(ColorUtil.colorToString(backgroundHintColor));
			}
	        return stringBuilder.toString();
	    }
	}
}
