/*
 * Turns AFP object containers with one of four TIFF object IDs into compiled TIFF containers.
 * compile gathers the container's structured fields with a collect handler. It passes the
 * collected raw container bytes, with the descriptors and triplets, to AFPCompiledContainerTIFF
 * and does not decode them here. A set bit 0 in the context flags gives the shared null image, and
 * any IOException is rethrown as AFPDataException.
 */
package de.dorrevia.mtext.afpbox.internal.paint.container.image;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.paint.container.AFPContainerCompiler;
import de.dorrevia.mtext.afpbox.paint.container.CollectObjectContainerSFHandler;
import de.dorrevia.mtext.afpbox.paint.container.image.AFPCompiledContainerNullImage;
import de.dorrevia.mtext.afpbox.paint.container.image.AFPCompiledContainerTIFF;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;

import java.io.IOException;
import java.util.Arrays;

public final class AFPContainerCompilerTIFF implements AFPContainerCompiler
{
    /**
     * The four accepted IDs: plain, without transparency, multiple image file, and multiple image
     * file without transparency.
     */
    private static final byte[] OBJECT_ID_TIFF = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 0e");
    private static final byte[] OBJECT_ID_TIFF_NO_TRANSPARENCY = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 3c");
    private static final byte[] OBJECT_ID_TIFF_MULTIPLE_IMAGE_FILE = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 3d");
    private static final byte[] OBJECT_ID_TIFF_MULTIPLE_IMAGE_FILE_NO_TRANSPARENCY = HexDataUtil.hexToBytes("06 07 2b 12 00 04 01 01 3e");
    
    @Override
    public int getPriority()
    {
        return 0;
    }
    
    /**
     * True when the object ID equals any of the four TIFF IDs byte for byte, otherwise false.
     */
    @Override
    public boolean accepts(byte[] objectID, AFPPaintContext context)
    {
        if (Arrays.equals(OBJECT_ID_TIFF, objectID)
            || Arrays.equals(OBJECT_ID_TIFF_NO_TRANSPARENCY, objectID)
            || Arrays.equals(OBJECT_ID_TIFF_MULTIPLE_IMAGE_FILE, objectID)
            || Arrays.equals(OBJECT_ID_TIFF_MULTIPLE_IMAGE_FILE_NO_TRANSPARENCY, objectID))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public AFPCompiledContainer compile(byte[] objectID,
                                        AFPObjectNode container,
                                        AFPPaintContext context) throws IOException
    {
        try
        {
            // This check comes before any reading, so with bit 0 set the container is never
            // processed.
            if ((context.mFlags & 1) != 0)
            {
                return AFPCompiledContainerNullImage.INSTANCE;
            }

            // The name is taken from the node itself, not from the collect handler.
            String containerName = container.getName();
            
            CollectObjectContainerSFHandler collectHandler = new CollectObjectContainerSFHandler();
            AFPBoxDOMLayer.newProcessor(container).processAll(collectHandler);
            
            // The raw container data is handed over as collected, without preloading or decoding.
            return new AFPCompiledContainerTIFF(containerName,
                                                collectHandler.mObjectClassificationTriplet,
                                                collectHandler.mObjectAreaDescriptor,
                                                collectHandler.mObjectAreaPosition,
                                                collectHandler.mMapContainerData,
                                                collectHandler.mContainerDataDescriptor,
                                                collectHandler.mContainerData);
        }
        catch (IOException e)
        {
            // Only IOExceptions are wrapped; other exceptions pass through unchanged.
            throw new AFPDataException(e);
        }
    }
}
