package de.dorrevia.mtext.documentprocessor.mfd.outputmarking;

import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.impl.AbstractImage;

/**
 * OutputMarking image.
 */
public class ImageOutputMarking extends AbstractImage
{
    /**
     * The preloader, loader, factory and converter all match on this one constant.
     */
    public static final ImageFlavor FLAVOR = new ImageFlavor("de.dorrevia.mtext.outputmarking");

    /**
     * The output marking to use for this image.
     */
    private final OutputMarkingObj mObj;

    /**
     * Creates a new image instance for a output marking image.
     *
     * @param info the image info object which contains information about the image
     */
    public ImageOutputMarking(ImageInfo info)
    {
        super(info);
        // Reads the object that ImagePreloaderOutputMarking stored under the shared key. An info
        // built by any other preloader yields null here.
        mObj = (OutputMarkingObj) info.getCustomObjects().get(ImagePreloaderOutputMarking.OUTPUT_MARKING_OBJ_KEY);
    }

    /**
     * {@inheritDoc}
     */
    public ImageFlavor getFlavor()
    {
        return FLAVOR;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCacheable()
    {
        return true;
    }

    public OutputMarkingObj getObj()
    {
        return mObj;
    }
}
