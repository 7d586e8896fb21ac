/*
 * Turns an ImageText, the raw text pseudo-image built by ImageLoaderText, into a Graphics2D image
 * that draws the text through a TextPainter. The font manager and bitmap font info are not held
 * here. They come from the image info's custom objects, which ImagePreloaderText filled under its
 * keys, so this converter needs images that went through that preloader.
 */
package de.dorrevia.mtext.documentprocessor.mfd.text;

import de.dorrevia.mtext.editor.model.FontManager;

import java.io.IOException;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.impl.AbstractImageConverter;
import org.apache.xmlgraphics.image.loader.impl.ImageGraphics2D;

public class ImageConverterTextG2D extends AbstractImageConverter {
    public ImageConverterTextG2D() {
    }

    public Image convert(final Image src, final Map hints) throws ImageException, IOException {
        // Rejects a source whose flavor differs from ImageText.FLAVOR, which guards the cast to
        // ImageText below.
        checkSourceFlavor(src);
        Map customObjects = src.getInfo().getCustomObjects();
        FontManager fontManager = (FontManager) customObjects.get(ImagePreloaderText.FONT_MANAGER_KEY);
        FontInfo bitmapFontInfo = (FontInfo) customObjects.get(ImagePreloaderText.BITMAP_FONT_INFO_KEY);
        // Unlike the painter in the preloader, this one also receives the conversion hints.
        TextPainter painter = new TextPainter(((ImageText) src).getObj().getOperation(), fontManager, bitmapFontInfo, hints);
        final ImageGraphics2D g2dImage = new ImageGraphics2D(src.getInfo(), painter);
        return g2dImage;
    }

    public ImageFlavor getSourceFlavor() {
        return ImageText.FLAVOR;
    }

    public ImageFlavor getTargetFlavor() {
        return ImageFlavor.GRAPHICS2D;
    }

    public int getConversionPenalty() {
        return 0; // VERY cheap conversion
    }
}
