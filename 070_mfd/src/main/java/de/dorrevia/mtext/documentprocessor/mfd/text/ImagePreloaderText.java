/*
 * Recognizes an ObjectSource that wraps a TextObj and starts the text pseudo-image pipeline for
 * it. It measures the text with a TextPainter to size the image, then stores the TextObj, the font
 * manager and the bitmap font info in the ImageInfo's custom objects. ImageText and
 * ImageConverterTextG2D later read those entries back by the keys declared here, so this preloader
 * must run before them. Any other source returns null, which leaves it for other preloaders.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.format.FOPFactoryHolder;

import java.awt.Dimension;
import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.render.intermediate.ObjectSource;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSize;
import org.apache.xmlgraphics.image.loader.impl.AbstractImagePreloader;

public class ImagePreloaderText extends AbstractImagePreloader {
    public static final String MIME_TYPE = "application/X-kw-text";

    /**
     * Each key is a plain Object instance that equals only itself, so it cannot clash with other
     * keys in the custom-object map.
     */
    public static final Object TEXT_OBJ_KEY = new Object();

    public static final Object FONT_MANAGER_KEY = new Object();

    public static final Object BITMAP_FONT_INFO_KEY = new Object();

    public ImagePreloaderText() {
    }

    public ImageInfo preloadImage(final String originalURI, final Source src, final ImageContext context) throws ImageException, IOException {
        if (src instanceof ObjectSource) {
            Object obj = ((ObjectSource)src).getObject();
            if (obj instanceof TextObj) {
                TextOperation operation = ((TextObj) obj).getOperation();
                ImageInfo imageInfo = new ImageInfo(originalURI, MIME_TYPE);
                ImageSize size = new ImageSize();
                // Both casts assume the caller's ImageContext is a FormatterImageContext; any
                // other context throws ClassCastException.
                FontManager fontManager = ((FOPFactoryHolder.FormatterImageContext)context).getFontManager();
                FontInfo bitmapFontInfo = ((FOPFactoryHolder.FormatterImageContext)context).getBitmapFontInfo();
                Dimension operationSize = new TextPainter(operation, fontManager, bitmapFontInfo).getImageSize();
                // The painter's width and height are taken as millipoints, and calcPixelsFromSize
                // then derives pixel dimensions from the source resolution.
                size.setSizeInMillipoints(operationSize.width, operationSize.height);
                size.setResolution(context.getSourceResolution());
                size.calcPixelsFromSize();
                imageInfo.setSize(size);
                imageInfo.getCustomObjects().put(TEXT_OBJ_KEY, obj);
                imageInfo.getCustomObjects().put(FONT_MANAGER_KEY, fontManager);
                imageInfo.getCustomObjects().put(BITMAP_FONT_INFO_KEY, bitmapFontInfo);
                return imageInfo;
            }
        }
        return null;
    }
}
