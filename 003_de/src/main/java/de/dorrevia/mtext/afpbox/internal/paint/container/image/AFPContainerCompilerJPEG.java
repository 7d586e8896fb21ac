/*
 * Turns AFP object containers whose object ID equals the JFIF ID into compiled containers holding
 * a decoded BufferedImage. compile first gathers the container's structured fields with a collect
 * handler. It then preloads the JPEG header for size and resolution, and decodes the data with the
 * ImageIO loader using that preload result. CMYK images in the XML Graphics simple CMYK space get
 * the color manager's CMYK space. IOException and ImageException are rethrown as AFPDataException.
 */
package de.dorrevia.mtext.afpbox.internal.paint.container.image;

import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.container.image.AFPCompiledContainerBufferedImage;
import de.dorrevia.mtext.afpbox.paint.container.image.AFPCompiledContainerNullImage;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.xml.transform.Source;

import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageContext;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageBuffered;
import org.apache.xmlgraphics.image.loader.impl.PreloaderJPEG;
import org.apache.xmlgraphics.image.loader.impl.imageio.ImageLoaderImageIO;

/**
 * Compiles JFIF object containers into a BufferedImage, read with the XML Graphics JPEG
 * preloader and decoded with its ImageIO loader.
 */
public class AFPContainerCompilerJPEG implements AFPContainerCompiler
{
    /**
     * Compared byte for byte with the incoming object ID in accepts.
     */
    private static final byte[] OBJECT_ID_JFIF = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 17");

    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    public boolean accepts(byte[] objectID, AFPPaintContext context)
    {
        return Arrays.equals(OBJECT_ID_JFIF, objectID);
    }

    @Override
    public AFPCompiledContainer compile(byte[] objectID,
                                        AFPObjectNode container,
                                        AFPPaintContext context) throws IOException
    {
        // When bit 0 of the context flags is set, the container is not read at all and the shared
        // null image is returned.
        if ((context.mFlags & 1) != 0)
        {
            return AFPCompiledContainerNullImage.INSTANCE;
        }

        CollectObjectContainerSFHandler collectHandler = new CollectObjectContainerSFHandler();
        // Fills the handler's fields (name, data, descriptors, triplets) that the steps below
        // read.
        AFPBoxDOMLayer.newProcessor(container).processAll(collectHandler);

        // The preload must come first: the loader below takes its ImageInfo, and the DPI values
        // passed on also come from it.
        ImageInfo imageInfo = preload(collectHandler.mName, collectHandler.mContainerData, context);
        BufferedImage bufferedImage = loadBufferedImage(imageInfo, collectHandler.mName, collectHandler.mContainerData, context);
        
        try (InputStream in = collectHandler.getContainerDataAsInputStream();
             ImageInputStream imageIn = new MemoryCacheImageInputStream(in))
        {
            // Resolution comes from the preloaded header, not from the decoded image.
            return new AFPCompiledContainerBufferedImage(collectHandler.mName,
                                                         collectHandler.mObjectClassificationTriplet,
                                                         collectHandler.mObjectAreaDescriptor,
                                                         collectHandler.mObjectAreaPosition,
                                                         collectHandler.mMapContainerData,
                                                         collectHandler.mContainerDataDescriptor,
                                                         bufferedImage,
                                                         imageInfo.getSize().getDpiHorizontal(),
                                                         imageInfo.getSize().getDpiVertical());
        }
    }

    /**
     * A preload returning null counts as failure. It raises the same AFPDataException, naming the
     * container, as a wrapped library exception.
     */
    private static ImageInfo preload(String containerName,
                                     ChunkedByteArray containerData,
                                     AFPPaintContext context) throws IOException
    {
        try
        {
            ImageContext imageContext = AFPContainerFOPUtils.makeImageContext(context);
            Source imageSource = AFPContainerFOPUtils.makeImageSource(containerName, containerData);
            // The first argument, the image URI, is passed as null; the source alone carries the
            // data.
            ImageInfo imageInfo = new PreloaderJPEG().preloadImage(null, imageSource, imageContext);
            if (imageInfo == null)
            {
                throw new AFPDataException(String.format("Cannot load image from AFP Object Container %s.", 
                                                         FormatUtil.formatString(containerName)));
            }
            return imageInfo;
        }
        catch (IOException | ImageException e)
        {
            throw new AFPDataException(e);
        }
    }

    /**
     * Decodes with the BUFFERED_IMAGE flavor, which the ImageBuffered cast below depends on. Like
     * preload, it raises AFPDataException for a null result and for any wrapped exception.
     */
    private static BufferedImage loadBufferedImage(ImageInfo imageInfo,
                                                   String containerName,
                                                   ChunkedByteArray containerData,
                                                   AFPPaintContext context) throws IOException
    {
        try
        {
            ImageSessionContext sessionContext = AFPContainerFOPUtils.makeImageSessionContext(containerName, 
                                                                                              containerData, 
                                                                                              context);
            Image fopImage = new ImageLoaderImageIO(ImageFlavor.BUFFERED_IMAGE).loadImage(imageInfo, sessionContext);
            if (fopImage == null)
            {
                throw new AFPDataException(String.format("Cannot load image from AFP Object Container %s.", 
                                                         FormatUtil.formatString(containerName)));
            }

            BufferedImage bufferedImage = ((ImageBuffered)fopImage).getBufferedImage();
            bufferedImage = workaroundSimpleCMYKColorSpace(bufferedImage, context);
            return bufferedImage;
        }
        catch (ImageException | IOException e)
        {
            throw new AFPDataException(e);
        }
    }

    /**
     * Detection compares only the simple class name of the source color space, so any color space
     * class with that simple name is swapped.
     */
    private static BufferedImage workaroundSimpleCMYKColorSpace(BufferedImage srcImage, AFPPaintContext context)
    {
        /*  
         * FOP may deliver images with its own SimpleCMYKColorSpace.
         * 
         * Such images are replaced by a BufferedImage with the same Raster but 
         * the CMYK color model of the color manager.
         */

        BufferedImage result = srcImage;
        
        ColorModel srcColorModel = srcImage.getColorModel();
        ColorSpace srcColorSpace = srcColorModel.getColorSpace();
        WritableRaster raster = srcImage.getRaster();
        if (Objects.equals(srcColorSpace.getClass().getSimpleName(), "SimpleCMYKColorSpace"))
        {
            ColorSpace dstColorSpace = context.mColorManager.getAWTColorSpace(AFPColorSpace.CMYK);
            // The alpha, premultiplication, transparency and transfer type are copied from the
            // source model, so the existing raster can be reused without conversion.
            ColorModel dstColorModel = new ComponentColorModel(dstColorSpace,
                                                               srcColorModel.hasAlpha(),
                                                               srcColorModel.isAlphaPremultiplied(),
                                                               srcColorModel.getTransparency(),
                                                               srcColorModel.getTransferType());
            // If the new model does not fit the raster, the source image is returned as decoded.
            if (dstColorModel.isCompatibleRaster(raster))
            {
                result = new BufferedImage(dstColorModel, raster, srcImage.isAlphaPremultiplied(), null);
            }
        }
        
        return result;
    }
}
