/*
 * Represents one page of an AFP print file as an xmlgraphics image of the AFP flavor. It carries
 * the file's resource group, the page node and its summary, the list of images from the same file,
 * and a map for objects shared across that file. AFPImageContextUtils keeps the page's paint
 * context in that map. Images of this type always report themselves as cacheable.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.format.extensions.afp.afpbox.resources.AFPImageResourceUtil;

import java.util.List;
import java.util.Map;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

public
class ImageAFP extends AbstractImage
    {
    public static final String MIME_TYPE_AFP = "application/x-afp";
    public static final ImageFlavor IMAGE_FLAVOR_AFP = new ImageFlavor("AFP");

    private final AFPObjectNode mResourceGroup; // present resource group or null
    private final AFPObjectNode mCurrentPage;
    private final AFPSummary.AFPSummaryPage mSummaryPage;
    /**
     * Kept by reference, so the list is shared with the code that built it and with any other
     * image given the same list.
     */
    private final List<ImageAFP> mAllImages;
    /**
     * Also kept by reference, so images constructed with the same map see each other's puts.
     */
    private final Map<String,Object> mPrintFileAuxiliaryObjects;

    public
    ImageAFP(ImageInfo pInfo, AFPObjectNode pResourceGroup, AFPObjectNode pCurrentPage,
            AFPSummary.AFPSummaryPage pSummaryPage, List<ImageAFP> pAllImages,
            Map<String,Object> pPrintFileAuxiliaryObjects)
        {
        super(pInfo);

        mResourceGroup = pResourceGroup;
        mCurrentPage = pCurrentPage;
        mSummaryPage = pSummaryPage;
        mAllImages = pAllImages;
        mPrintFileAuxiliaryObjects = pPrintFileAuxiliaryObjects;
        }

    @Override
    public
    ImageFlavor getFlavor()
        {
        return IMAGE_FLAVOR_AFP;
        }

    public
    AFPObjectNode getResourceGroup()
        {
        return mResourceGroup;
        }

    public
    List<ImageAFP> getAllImages()
        {
        return mAllImages;
        }

    public
    AFPObjectNode getCurrentPage()
        {
        return mCurrentPage;
        }

    public
    AFPSummary.AFPSummaryPage getSummaryPage()
        {
        return mSummaryPage;
        }

    @Override
    public
    boolean isCacheable()
        {
        // always cache this
        return true;
        }

    /**
     * Because the cast is unchecked, a wrong expected type fails with ClassCastException at the
     * caller's assignment rather than here; a missing key returns null.
     */
    public
    <C> C getPrintFileAuxiliaryObject(String pKey)
        {
        return (C) mPrintFileAuxiliaryObjects.get(pKey);
        }

    public
    void putPrintFileAuxiliaryObject(String pKey, Object pValue)
        {
        mPrintFileAuxiliaryObjects.put(pKey, pValue);
        }

    /**
     * Derived on each call from the original URI in the ImageInfo through AFPImageResourceUtil.
     */
    public
    String getWholeFileURI()
        {
        return AFPImageResourceUtil.makeWholeFileURI(getInfo().getOriginalURI());
        }
    }
