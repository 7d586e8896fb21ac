/*
 * FOP image handler that writes images of the AFP page-object flavor directly into the AFP data
 * stream. It reports that flavor and the ImageAfpPageObject class, so FOP's image pipeline can
 * send such images here. isCompatible then filters out any other loaded image type. In an AFP
 * rendering context, handleImage passes the image's AfpPageObjectImageData the output data stream,
 * the unit converter and the target rectangle, and that object draws itself.
 */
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

public class AfpImageHandlerPageObject extends AFPImageHandler implements ImageHandler {

    /**
     * The single flavor is shared with ImageAfpPageObject, so images loaded in that flavor and
     * this handler match up.
     */
    private static final ImageFlavor[] FLAVORS = new ImageFlavor[] {ImageAfpPageObject.AFP_PAGE_OBJECT};

    /**
     * Supplies a plain AFPImageObjectInfo as the data object info for the inherited
     * AFPImageHandler logic.
     */
    protected AFPDataObjectInfo newEmptyDataObjectInfo() {
        return new AFPImageObjectInfo();
    }

    @Override
    public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position, Image actualImage) {
        // If there is an effective image, we must make sure that it is a page object that we can deal with.
        // Otherwise we aren't interested.
        if (actualImage != null && !(actualImage instanceof ImageAfpPageObject)) {
            return false;
        } else {
            // When no image has been loaded yet, the handler accepts it on the basis of flavor
            // alone.
            return true;
        }
    }

    @Override
    public int getPriority() {
        // A fixed priority that FOP uses when several handlers could take the same image.
        return 300;
    }

    @Override
    public Class getSupportedImageClass() {
        return ImageAfpPageObject.class;
    }

    @Override
    public ImageFlavor[] getSupportedImageFlavors() {
        return FLAVORS;
    }

    @Override
    public ImageHandler.ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException {

        // Outside an AFP rendering context nothing is drawn. Either way null is returned, so no
        // fallback information is given.
        if (context instanceof AFPRenderingContext) {
            AFPRenderingContext ctx = (AFPRenderingContext) context;

            // This cast relies on the info being an ImageInfoAfpPageObject, which
            // ImageAfpPageObject's constructor enforces.
            ImageInfoAfpPageObject imageInfo = (ImageInfoAfpPageObject) image.getInfo();
            AfpPageObjectImageData imageData = imageInfo.getImageData();

            imageData.draw(ctx.getResourceManager().getDataStream(), ctx.getPaintingState().getUnitConverter(), pos);
        }

        return null;
    }
}
