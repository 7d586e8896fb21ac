package de.dorrevia.mtext.pclbox.paint.raster;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;

/**
 * The PCLRasterBuilder constructs an image by combining the raster planes into an image.<br><br>
 * If the height is not explicitly specified, then the builder
 * constructs an image whose height matches the rows on which data has been written.<br>
 * In that case, the client has to provide a number of empty lines for a new page by
 * using the incrementOffset method.<br>
 * The row offset is advanced by rasterDataByRowOrBlock(..) by the number of rows decoded.
 */
public class PCLRasterBuilder
{
    private final int mWidth;
    private final int mHeight;
    private final int mWidthInBytes;
    private final boolean mExplicitHeight;


    // The encoding scheme, defining the color model and the number of planes
    private final PCLEncodingSchemeStrategy mEncodingScheme;


    // The image currently built
    private BufferedImage mImage;


    // The raster data array (DATA BANK), the index corresponds to the plane numbers
    private DataBufferByte mDataBuffer;


    // The current offset in row units for which processing takes place, 0 = first row
    private int mRowOffset = 0;


    // The compression method of the receiver
    private PCLCompression mCompression = PCLCompression.NO_COMPRESSION;


    // The current plane offset for which processing takes place, 0 = first plane
    // When a whole plane is set, then the plane offset is increased.
    // When rasterDataByRowOrBlock(..) is called, then plane offset is set to 0.
    private int mPlaneOffset = 0;


    public PCLRasterBuilder(int width, int height, boolean explicitHeight, PCLEncodingSchemeStrategy encodingScheme)
    {
        mWidth = width;
        mHeight = height;
        mExplicitHeight = explicitHeight;
        mEncodingScheme = encodingScheme;

        ColorModel colorModel = encodingScheme.createColorModel();

        WritableRaster raster = colorModel.createCompatibleWritableRaster(width, height);

        mImage = new BufferedImage(colorModel, raster, false, null);
        mDataBuffer = (DataBufferByte)raster.getDataBuffer();
        // Per-plane row width comes from the bank size the color model chose, which may be padded
        // beyond the pixel width.
        mWidthInBytes = mDataBuffer.getSize() / height;
    }


    /*
     * Increments offset index by specified number of rows and returns self
     */
    public PCLRasterBuilder incrementOffset(int increment)
    {
        mRowOffset += increment;

        // Raster data may be smaller than logical page height
        if (mRowOffset > mHeight) mRowOffset = mHeight;

        return this;
    }


    public PCLRasterBuilder setCompression(PCLCompression compression)
    {
        if (compression != mCompression) mCompression = compression;

        return this;
    }

    public PCLRasterBuilder rasterDataByRowOrBlock(byte[] lineData) throws PCLDataException
    {
        // Rows past the height are dropped, but the plane offset is still reset below.
        if (mRowOffset < mHeight)          // Allow to set more data, only stop writing at end
        {
            // decode reports how many rows it filled, and the offset advances by that count, which
            // may be a block of rows.
            mRowOffset += rasterDataPlane(lineData, mPlaneOffset);
        }

        // One raster row finished, reset plane offset
        mPlaneOffset = 0;

        return this;
    }


    public PCLRasterBuilder rasterDataPlane(byte[] lineData) throws PCLDataException
    {
        if (mRowOffset < mHeight)          // Allow to set more data, only stop writing at end
        {
            rasterDataPlane(lineData, mPlaneOffset);
        }

        // The plane offset advances even when the data is dropped, so the plane count stays in
        // step with the input.
        mPlaneOffset++;

        return this;
    }


    private int rasterDataPlane(byte[] lineData, int planeId) throws PCLDataException
    {
        // Each row holds at most the scheme's number of planes.
        if (mPlaneOffset >= mEncodingScheme.getNumberOfPlanes())
            throw new PCLDataException("Too many raster data planes!");

        // Plane numbers select the bank of the shared data buffer.
        byte[] rasterData = mDataBuffer.getData(planeId);
        return mCompression.decode(lineData, rasterData, mRowOffset, mWidthInBytes);
    }


    /**
     * @return the built image, cropped to the written rows if the height is not explicit,
     *         or null if no rows have been written in that case
     */
    public BufferedImage build()
    {
        // With an explicit height the full-size image is returned, and it shares the buffer that
        // later writes still change.
        if (mExplicitHeight) return mImage;
        if (mRowOffset <= 0) return null;

        // Create compatible raster of the real height and copy data from old raster
        WritableRaster newRaster = mImage.getRaster().createCompatibleWritableRaster(mWidth, mRowOffset);
        // setRect copies only the overlapping area, so rows past mRowOffset are left out.
        newRaster.setRect(mImage.getRaster());

        // Create new Image based on the new raster
        return new BufferedImage(mImage.getColorModel(), newRaster, false, null);
    }
}
