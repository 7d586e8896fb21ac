/*
 * Carries the settings a FOP image conversion reads: destination, font information, PDF reader
 * engine, attachment font mapping, source and target resolution, and AFP and PCL font mappings.
 * The constructor fixes all of these, and the getters hand back the references it received. The
 * font-info getters instead ask the container at each call. The custom-object map is the only
 * state that changes after construction, through putCustomObject.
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

/**
 * Contains information for conversion of images using Apache FOP.
 */
public class FOPImageContextImpl implements FOPImageContext 
{
  
    /**
     * The font getters read through this container on every call, so they reflect its state at
     * that moment; a null container makes them throw.
     */
    private final FontInfoContainer mFontInfoContainer;
    
    /**
     * A raw, unsynchronized map keyed by string, filled by callers during conversion.
     */
    private final HashMap mCustomObjects = new HashMap();
    
    private final String mDestination;
    
    private final PDFReaderEngine mPDFEngine;
    
    private final AttachmentFontMapping mAttachmentFontMapping;
    
    /**
     * Both resolutions are only stored; no scaling between them is computed here.
     */
    private final float mSourceResolution;
    
    private final float mTargetResolution;
    
    private final List<AFPResourceMapper> mAFPResourceMappers;
    private final Map<String, String> mAFPFontNameMap;
    private final Map<Integer, String> mPCLMapTypefaceNumberToFontName;
    
    private final boolean mUseComboboxDescription;
    
	/**
	 * All arguments are stored as given, without copies or null checks. Changes a caller makes to
	 * the passed list or maps stay visible through the getters.
	 */
	public FOPImageContextImpl(String destination, FontInfoContainer fontInfos, PDFReaderEngine pDFEngine,
                                AttachmentFontMapping attachFontMapping, float sourceResolution,
                                float targetResolution, List<AFPResourceMapper> afpResourceMappers, 
                                Map<String, String> afpFontNameMap, 
                                Map<Integer, String> pclMapTypefaceNumberToFontName,
                                boolean useComboboxDescription) 
    {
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
    
    public FontInfo getCompleteBitmapFontInfo() 
    {
        return mFontInfoContainer.getCompleteBitmapFontInfo();    
    }
    
    public FontInfo getBitmapFontInfo()
    {
        return mFontInfoContainer.getBitmapFontInfo();
    }
    
    /**
     * Answers whether the container currently has bitmap font info, by calling it again rather
     * than caching the result.
     */
    public boolean isBitmapFontInfoConfigured() 
    {
        if (mFontInfoContainer.getBitmapFontInfo() != null)
        {
            return true;
        } 
        else 
        {
            return false;
        }
    }

    public FontInfo getFontInfo()
    {
        return mFontInfoContainer.getFontInfo();
    }

    @Override
    public String getDestination() 
    {
        return mDestination;
    }

    /**
     * The cast is unchecked. A value of the wrong type fails with ClassCastException where the
     * caller assigns it, not here, and an absent key gives null.
     */
    public <C> C getCustomObject(String key) 
    {
        return (C) mCustomObjects.get(key);
    }

    public void putCustomObject(String key, Object value) 
    {
        mCustomObjects.put(key, value);
    }
    
    public PDFReaderEngine getPdfReaderEngine() 
    {
        return mPDFEngine;
    }

    public float getSourceResolution() 
    {
        return mSourceResolution;
    }

    public float getTargetResolution() 
    {
        return mTargetResolution;
    }
    
    public Map<Integer, String> getPCLMapTypefaceNumberToFontName()
    {
      return mPCLMapTypefaceNumberToFontName;
    }
    
    /**
     * The list is exposed as List<?> although it is stored typed.
     */
    public List<?> getAFPResourceMappers()
    {
      return mAFPResourceMappers;
    }
    
    public Map<String, String> getAFPFontNameMap()
    {
      return mAFPFontNameMap;
    }

  public AttachmentFontMapping getAttachmentFontMapping() {
    return mAttachmentFontMapping;
  }

  public boolean isUseComboboxDescription() {
    return mUseComboboxDescription;
  }

}
