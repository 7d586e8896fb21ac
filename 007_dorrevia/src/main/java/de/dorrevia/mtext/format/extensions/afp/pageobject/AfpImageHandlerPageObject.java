package de.dorrevia.mtext.format.extensions.afp.pageobject;

import java.awt.Rectangle;
import java.io.IOException;

import org.apache.fop.afp.AFPDataObjectInfo;
import org.apache.fop.afp.AFPImageObjectInfo;
import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.fop.render.afp.AFPImageHandler;
import org.apache.fop.render.afp.AFPRenderingContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;

/**
 * Image handler that handles AFP page overlays and page segments.
 */
public class AfpImageHandlerPageObject extends AFPImageHandler implements ImageHandler {
	private static final ImageFlavor[] FLAVORS = new ImageFlavor[] { ImageAfpPageObject.AFP_PAGE_OBJECT };

	protected AFPDataObjectInfo newEmptyDataObjectInfo() {
		return new AFPImageObjectInfo();
	}

	public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position, Image actualImage) {
		// A null actualImage still counts as compatible, so this handler can be chosen from the
		// image's class and flavor before any image is loaded.
		return (actualImage == null || actualImage instanceof ImageAfpPageObject);
	}

	/** Returns the priority for this ImageHandler. */
	public int getPriority() {
		return 300;
	}

	/** Returns the Image subclass that this ImageHandler supports. */
	public Class getSupportedImageClass() {
		return ImageAfpPageObject.class;
	}

	/** Returns the ImageFlavors supported by this ImageHandler. */
	public ImageFlavor[] getSupportedImageFlavors() {
		return FLAVORS;
	}

	/**
	 * Paints the image passed as a parameter using the given RenderingContext.
	 */
	public ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException {
		// In any other rendering context nothing is drawn and no fallback is returned.
		if (context instanceof AFPRenderingContext) {
			final AFPRenderingContext ctx = (AFPRenderingContext) context;
			// This cast only holds because the ImageAfpPageObject constructor rejects any other
			// info class.
			final ImageInfoAfpPageObject imageInfo = (ImageInfoAfpPageObject) image.getInfo();
			final AfpPageObjectImageData imageData = imageInfo.getImageData();
			
			// Only the x and y of pos are used; the width and height are ignored.
			imageData.draw(ctx.getResourceManager().getDataStream(), ctx.getPaintingState().getUnitConverter(), pos);
		}
		return null;
	}


}
