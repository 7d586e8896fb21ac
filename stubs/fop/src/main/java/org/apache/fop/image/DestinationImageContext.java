/*
 * Each of the three font getters keeps one FontInfo in its own slot and builds a new one only when
 * the destination's cached FontInfoData is not the same object as the one the slot wraps. A
 * missing entry clears the slot and gives null.
 */
package org.apache.fop.image;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.fonts.FontInfo;
import org.apache.fop.fonts.FontInfo.FontInfoData;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * the image context of one destination's FopFactory. Resolutions come from the factory, the fonts
 * from the destination's entries in the font data caches (one FontInfo per cached data object, so
 * that what is set on it stays while the data stays), the rest as the destination gives it.
 */
public class DestinationImageContext implements FOPImageContext {

    private final FopFactory fopFactory;
    private final String destination;
    private final FontInfoCacheContainer fontInfoCaches;
    private final PDFReaderEngine pdfReaderEngine;
    private final AttachmentFontMapping attachmentFontMapping;
    private final List<?> afpResourceMappers;
    private final Map<String, String> afpFontNameMap;
    private final Map<Integer, String> pclMapTypefaceNumberToFontName;
    private final boolean useComboboxDescription;

    /**
     * Slot 0 is for getFontInfo, 1 for getBitmapFontInfo and 2 for getCompleteBitmapFontInfo.
     */
    private final FontInfo[] fontInfos = new FontInfo[3];

    private final Map<String, Object> customObjects = Collections.synchronizedMap(new HashMap<String, Object>());

    public DestinationImageContext(FopFactory fopFactory, String destination,
            FontInfoCacheContainer fontInfoCaches, PDFReaderEngine pdfReaderEngine,
            AttachmentFontMapping attachmentFontMapping, List<?> afpResourceMappers,
            Map<String, String> afpFontNameMap, Map<Integer, String> pclMapTypefaceNumberToFontName,
            boolean useComboboxDescription) {
        this.fopFactory = fopFactory;
        this.destination = destination;
        this.fontInfoCaches = fontInfoCaches;
        this.pdfReaderEngine = pdfReaderEngine;
        this.attachmentFontMapping = attachmentFontMapping;
        this.afpResourceMappers = afpResourceMappers;
        this.afpFontNameMap = afpFontNameMap;
        this.pclMapTypefaceNumberToFontName = pclMapTypefaceNumberToFontName;
        this.useComboboxDescription = useComboboxDescription;
    }

    public float getSourceResolution() {
        return fopFactory.getSourceResolution();
    }

    public float getTargetResolution() {
        return fopFactory.getTargetResolution();
    }

    public String getDestination() {
        return destination;
    }

    private synchronized FontInfo fontInfo(int index, Map<String, FontInfoData> cache) {
        FontInfoData data = cache == null ? null : cache.get(destination);
        if (data == null) {
            fontInfos[index] = null;
        } else if (fontInfos[index] == null || fontInfos[index].getData() != data) {
            fontInfos[index] = new FontInfo(data);
        }
        return fontInfos[index];
    }

    public FontInfo getFontInfo() {
        return fontInfo(0, fontInfoCaches.getFontInfoCache());
    }

    public FontInfo getBitmapFontInfo() {
        return fontInfo(1, fontInfoCaches.getBitmapFontInfoCache());
    }

    public FontInfo getCompleteBitmapFontInfo() {
        return fontInfo(2, fontInfoCaches.getCompleteBitmapFontInfoCache());
    }

    public PDFReaderEngine getPdfReaderEngine() {
        return pdfReaderEngine;
    }

    public AttachmentFontMapping getAttachmentFontMapping() {
        return attachmentFontMapping;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getAFPResourceMappers() {
        return (List<T>) afpResourceMappers;
    }

    public Map<String, String> getAFPFontNameMap() {
        return afpFontNameMap;
    }

    public Map<Integer, String> getPCLMapTypefaceNumberToFontName() {
        return pclMapTypefaceNumberToFontName;
    }

    public boolean isUseComboboxDescription() {
        return useComboboxDescription;
    }

    @SuppressWarnings("unchecked")
    public <C> C getCustomObject(String key) {
        return (C) customObjects.get(key);
    }

    public void putCustomObject(String key, Object value) {
        customObjects.put(key, value);
    }
}
