/*
 * Bundles what image rendering needs for one output: destination, font information, a PDF reader
 * engine, source and target resolutions, AFP and PCL font mappings and a flag. All of these are
 * fixed at construction and served by plain getters. The font getters ask the FontInfoContainer on
 * every call instead of caching its result. A string-keyed map lets callers attach extra objects
 * and fetch them later during the context's life.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fop.fonts.FontInfo;
import org.apache.fop.image.AttachmentFontMapping;
import org.apache.fop.image.FOPImageContext;
import org.apache.fop.image.FontInfoContainer;
import org.apache.fop.image.PDFReaderEngine;

public class FOPImageContextImpl
    implements FOPImageContext {
    /**
     * The only mutable state; putCustomObject replaces any earlier value under the same key.
     */
    private final HashMap mCustomObjects = new HashMap();

    private final String mDestination;

    private final FontInfoContainer mFontInfoContainer;

    private final PDFReaderEngine mPDFEngine;

    private final AttachmentFontMapping mAttachmentFontMapping;

    private final float mSourceResolution;

    private final float mTargetResolution;

    private final Map<Integer, String> mPCLMapTypefaceNumberToFontName;

    private final List<AFPResourceMapper> mAFPResourceMappers;

    private final Map<String, String> mAFPFontNameMap;

    private final boolean mUseComboboxDescription;

    /**
     * Stores the given lists and maps as passed, without copying, so later changes by the caller
     * show through the getters.
     */
    public FOPImageContextImpl(String destination,
                               FontInfoContainer fontInfos,
                               PDFReaderEngine pDFEngine,
                               AttachmentFontMapping attachFontMapping,
                               float sourceResolution,
                               float targetResolution,
                               List<AFPResourceMapper> afpResourceMappers,
                               Map<String, String> afpFontNameMap,
                               Map<Integer, String> pclMapTypefaceNumberToFontName,
                               boolean useComboboxDescription) {
        mDestination = destination;
        mFontInfoContainer = fontInfos;
        mPDFEngine = pDFEngine;
        mAttachmentFontMapping = attachFontMapping;
        mSourceResolution = sourceResolution;
        mTargetResolution = targetResolution;
        mAFPFontNameMap = afpFontNameMap;
        mAFPResourceMappers = afpResourceMappers;
        mPCLMapTypefaceNumberToFontName = pclMapTypefaceNumberToFontName;
        mUseComboboxDescription = useComboboxDescription;
    }

    public FontInfo getCompleteBitmapFontInfo() {
        return mFontInfoContainer.getCompleteBitmapFontInfo();
    }

    public FontInfo getBitmapFontInfo() {
        return mFontInfoContainer.getBitmapFontInfo();
    }

    /**
     * True when the container reports bitmap font info; the complete bitmap info is not checked.
     */
    public boolean isBitmapFontInfoConfigured() {
        return mFontInfoContainer.getBitmapFontInfo() != null;
    }

    public FontInfo getFontInfo() {
        return mFontInfoContainer.getFontInfo();
    }

    @Override
    public String getDestination() {
        return mDestination;
    }

    @SuppressWarnings("unchecked")
    public <C> C getCustomObject(String key) {
        return (C)mCustomObjects.get(key);
    }

    public void putCustomObject(String key,
                                Object value) {
        mCustomObjects.put(key,
                           value);
    }

    public PDFReaderEngine getPdfReaderEngine() {
        return mPDFEngine;
    }
    
    public float getSourceResolution() {
        return mSourceResolution;
    }

    public float getTargetResolution() {
        return mTargetResolution;
    }
    
    public Map<Integer, String> getPCLMapTypefaceNumberToFontName() {
        return mPCLMapTypefaceNumberToFontName;
    }

    /**
     * Returns the typed list through a wildcard view; it is the same list given to the
     * constructor.
     */
    public List<?> getAFPResourceMappers() {
        return mAFPResourceMappers;
    }

    public Map<String, String> getAFPFontNameMap() {
        return mAFPFontNameMap;
    }

    public AttachmentFontMapping getAttachmentFontMapping() {
        return mAttachmentFontMapping;
    }

    public boolean isUseComboboxDescription() {
        return mUseComboboxDescription;
    }

}
