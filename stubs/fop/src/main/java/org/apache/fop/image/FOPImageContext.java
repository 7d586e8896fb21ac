package org.apache.fop.image;

import java.util.List;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.xmlgraphics.image.loader.ImageContext;

/*
 * Stand-in for a type of the modified FOP build that this program was made with. No public FOP
 * release holds it; it carries only the members the program calls.
 */
public interface FOPImageContext extends ImageContext {

    /** Returns the name of the destination the images are prepared for. */
    String getDestination();

    /** Returns the fonts of the destination. */
    FontInfo getFontInfo();

    /** Returns the bitmap fonts of the destination, or null. */
    FontInfo getBitmapFontInfo();

    /** Returns whether bitmap fonts are configured for the destination. */
    default boolean isBitmapFontInfoConfigured() {
        return getBitmapFontInfo() != null;
    }

    /** Returns all bitmap fonts of the destination, or null. */
    FontInfo getCompleteBitmapFontInfo();

    /** Returns the engine that reads PDF images. */
    PDFReaderEngine getPdfReaderEngine();

    /** Returns how fonts of attachments are mapped to the destination's fonts. */
    AttachmentFontMapping getAttachmentFontMapping();

    /** Returns the resolution of the output device. */
    float getTargetResolution();

    /** Returns the AFP resource mappers of the destination. */
    <T> List<T> getAFPResourceMappers();

    /** Returns the AFP font names, by font name. */
    Map<String, String> getAFPFontNameMap();

    /** Returns the PCL font names, by typeface number. */
    Map<Integer, String> getPCLMapTypefaceNumberToFontName();

    /** Returns whether combo box form fields show their descriptions instead of their values. */
    boolean isUseComboboxDescription();
}
