/*
 * Turns a page layout image from its raw loader flavor into a Graphics2D-flavored image that a
 * PageLayoutImagePainter draws. convert takes the deserialized PageLayoutImage out of the image
 * info. It passes FOP's bitmap font info along only when the image manager's context is an
 * FOPImageContext, and otherwise passes null.
 */
package de.dorrevia.mtext.tonic.pli.loader;

import de.dorrevia.mtext.tonic.pli.PageLayoutImage;

import java.io.IOException;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.FOPImageContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageProcessingHints;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;

public class ImageConverterPageLayoutImageG2D extends AbstractImageConverter {

    @Override
    public Image convert(Image src, Map hints) throws ImageException, IOException {
        checkSourceFlavor(src);

        // The info is expected to be the ImageInfoPageLayoutImage that carries the deserialized
        // image.
        ImageInfoPageLayoutImage info = (ImageInfoPageLayoutImage) src.getInfo();
        PageLayoutImage image = info.getImage();
        FontInfo fontInfo = null;
        // The hints must hold the image manager, because its context is the only source of font
        // info here.
        ImageManager imageManager = (ImageManager) hints.get(ImageProcessingHints.IMAGE_MANAGER);
        ImageContext context = imageManager.getImageContext();
        if (context instanceof FOPImageContext) {
            FOPImageContext fopImageContext = (FOPImageContext) context;
            fontInfo = fopImageContext.getCompleteBitmapFontInfo();
        }
        // The Graphics2D image reuses the source info, so it keeps the millipoint size set there.
        return new ImageGraphics2D(info, new PageLayoutImagePainter(fontInfo, image));
    }

    @Override
    public ImageFlavor getTargetFlavor() {
        return ImageFlavor.GRAPHICS2D;
    }

    @Override
    public ImageFlavor getSourceFlavor() {
        return ImageInfoPageLayoutImage.FLAVOR;
    }

}
