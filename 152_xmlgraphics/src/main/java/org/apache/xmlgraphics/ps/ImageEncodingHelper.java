package org.apache.xmlgraphics.ps;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.apache.xmlgraphics.java2d.color.DeviceGrayColorSpace;
import org.apache.xmlgraphics.util.bitmap.IPixelDither;
import org.apache.xmlgraphics.util.workaround.ColorSpaceWorkarounds;

/**
 * A helper class for encoding image data in PostScript/PDF.
 *
 * It has the following capabilities:
 * - Conversion to/from any color space managed by the underlying color space workarounds.
 * - Scaling of the image (nearest neighbour sampling).
 * - Support for background color hint.
 * - Support for a user-provided image data post processor.
 * - Support for flipping the image horizontally/vertically.
 *
 * Simple usage samples for writing to OutputStream:
 * - IW.setOutputStream(stream).encodeMask(inverted) -- Encode mask image as binary data.
 * - IW.setOutputStream(stream).writeBilevelImageDirectly(inverted) -- Dump binary data directly
 *   to the output.
 * - IW.setOutputStream(stream).encode() -- Choose the encoding described by the descriptor:
 *   dump the first tile directly when possible, otherwise encode as CMYK or RGB.
 * - IW.setOutputStream(stream).encodeRenderedImageAsCMYK() -- Encode using CMYK color space (uses
 *   the DeviceCMYK workaround defined in 'ColorSpaceWorkarounds' class to translate color values).
 * - .setFlip(boolean, boolean) to flip horizontally/vertically.
 * - .setDstSize(int, int) to scale during rendering.
 * - .setBackgroundHintColor(Color) to set background color.
 *
 * See encodeWithColorSpace() for encoding directly with a specified destination color space.
 *
 * Direct transfer rules for encodeWithColorSpace():
 * - If source and destination color spaces differ, the image is converted pixel by pixel.
 * - If they match and there is no background hint, no postprocessor, and the image uses a
 *   non-premultiplied ComponentColorModel with byte data, the raw data is written directly.
 * - Otherwise the image is re-encoded in its own color space, applying the background hint and
 *   postprocessor.
 */
public class ImageEncodingHelper {

    // Bit allocations for flags.
    // RGB is always allowed.

    /** When specified, allow writing the image data in CMYK. */
    public static final int FLAG_ALLOW_CMYK = 1 << 0;

    /** When specified, allow writing bilevel image data directly. */
    public static final int FLAG_ALLOW_BINARY = 1 << 1;

    /** When specified, allow Indexed color mode for paletted images */
    public static final int FLAG_ALLOW_INDEXED = 1 << 2;

    public static final int FLAGS_ALLOW_NONE = 0;

    /**
     * Allows CMYK, binary and indexed output; RGB needs no flag.
     */
    public static final int FLAGS_ALLOW_ALL = 0
            | FLAG_ALLOW_CMYK
            | FLAG_ALLOW_BINARY
            | FLAG_ALLOW_INDEXED;

    /**
     * 3 / 255 is about 0.0118. Mask pixels with alpha below this are treated as fully transparent.
     */
    public static final float ALPHA_THRESHOLD = 3 / 255.0f;


    /**
     * Postprocessor that allows fixing pixel components.
     */
    @FunctionalInterface
    public interface ImageEncodingPostprocessor
    {
        /**
         * Postprocesses the pixel at the provided position
         *
         * @param data Array of destination device component color values, right in the final format
         *             for the output. (Between 0 and 255)
         * @param index Index in the data array where to modify the pixel components.
         * @param numComponents Number of components in the color, excluding alpha.
         * @param alpha Alpha value, between 0 and 1, inclusive.
         */
        void postprocessPixel(byte[] data, int index, int numComponents, float alpha);
    }


    public static final ColorSpace COLOR_SPACE_RGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    public static final ColorSpace COLOR_SPACE_GRAY = DeviceGrayColorSpace.getInstance();

    /**
     * 1 << 9 gives 512 cache slots, and CACHE_BIT_MASK (511) keeps a hash inside the table.
     */
    private static int CACHE_BITS = 9;
    private static int CACHE_SIZE = 1 << CACHE_BITS;
    private static int CACHE_BIT_MASK = CACHE_SIZE - 1;
    private static boolean USE_CACHE = true;

    private final RenderedImage mImage;

    private ColorSpaceWorkarounds mColorSpaceWorkarounds = new ColorSpaceWorkarounds();

    // Scaling parameters.
    private int mDstWidth;
    private int mDstHeight;

    // Flip parameters.
    private boolean mIsFlipHorizontal;
    private boolean mIsFlipVertical;

    // Optional background color.
    private Color mBackgroundHintColor;

    private final int mFlags;

    // Optional postprocessor.
    private ImageEncodingPostprocessor mPostprocessor;

    private ImageEncodingOutput mOut;

    /**
     * Describes the most efficient way found to encode the image.
     */
    public static final class ImageEncodingDescriptor implements Serializable {

        /**
         * Color space in which the image data will be written.
         */
        public final ColorSpace mColorSpace;

        /**
         * Number of components.
         */
        public final int mNumComponents;

        /**
         * Number of bits per individual color component.
         */
        public final int mBitsPerComponent;

        /**
         * Number of bits per pixel.
         */
        public final int mBitsPerPixel;

        /*
         * Palette that may be used for the indexed or binary images. Null otherwise.
         */
        public final Color[] mPalette;

        /**
         * Index of the transparent color (-1 if no transparency is possible).
         */
        public final int mTransparentColorIndex;

        /**
         * true if Indexed colors can be saved directly instead of converting to
         * other color spaces.
         */
        public final boolean mIsIndexed;

        /**
         * true if binary colors can be saved directly.
         */
        public final boolean mIsBinary;

        /**
         * Whether transparency can be handled in palette mode.
         */
        public final boolean mCanTransparencyBeHandledByPalette;

        private ImageEncodingDescriptor(ColorSpace colorSpace, boolean isIndexed, boolean isBinary,
                                int numComponents, int bitsPerComponent, int bitsPerPixel,
                                Color[] palette, int transparentColorIndex,
                                boolean canTransparencyBeHandledByPalette) {
            mColorSpace = colorSpace;
            mIsIndexed = isIndexed;
            mIsBinary = isBinary;
            mNumComponents = numComponents;
            mBitsPerPixel = bitsPerPixel;
            mBitsPerComponent = bitsPerComponent;
            mPalette = palette;
            mTransparentColorIndex = transparentColorIndex;
            mCanTransparencyBeHandledByPalette = canTransparencyBeHandledByPalette;
        }
    };

    // Descriptor, based on analysis of the most optimal way to encode the image.
    private ImageEncodingDescriptor mDescriptor;

    // Hint as to whether the first tile of the image can be dumped directly into the output
    // without pixel-by-pixel processing.
    private boolean mCanDumpFirstTileDirectly;

    // Hint as to whether the image is indexed and has multiple transparent indices.
    private boolean mHasMultipleTransparentIndices;


    public interface ImageEncodingOutput {

        /**
         * Writes single byte to the image data.
         *
         * @param data Byte to write.
         * @throws IOException If the underlying stream throws IOException.
         */
        void writeByte(int data) throws IOException;

        /**
         * Writes the provided byte array to the image data.
         *
         * @param data Bytes to write.
         * @throws IOException If the underlying stream throws IOException.
         */
        default void writeBytes(byte[] data) throws IOException {
            writeBytes(data, 0, data.length);
        }

        /**
         * Writes the provided byte array to the image data.
         *
         * @param data Bytes to write.
         * @param offset Offset in the array at which the data to write starts.
         * @param length Number of bytes to write.
         * @throws IOException If the underlying stream throws IOException.
         */
        default void writeBytes(byte[] data, int offset, int length) throws IOException {
            for (int i = offset; i < offset + length; i++) {
                // Masked to 0..255 so that writeByte never sees a sign-extended negative byte.
                writeByte(data[i] & 0xff);
            }
        }

        /**
         * Called after the entire line of image data is written.
         *
         * @throws IOException If the underlying stream throws IOException.
         */
        void endLine() throws IOException;
    }


    public ImageEncodingHelper(RenderedImage img)
    {
        this(img, FLAGS_ALLOW_ALL);
    }

    public ImageEncodingHelper(RenderedImage img, int flags)
    {
        mImage = img;
        mFlags = flags;
        // Defaults to the source size, so there is no scaling unless setDstSize is called.
        mDstWidth = img.getWidth();
        mDstHeight = img.getHeight();
        // The descriptor is computed once from the image and flags. Later setters such as
        // setDstSize do not change it.
        makeDescriptor();
    }

    public int getDstWidth()
    {
        return mDstWidth;
    }

    public int getDstHeight()
    {
        return mDstHeight;
    }

    /**
     * A zero height writes no lines, and a zero width writes empty lines. The
     * source-to-destination division happens only inside the loops.
     */
    public ImageEncodingHelper setDstSize(int dstWidth, int dstHeight)
    {
        mDstWidth = dstWidth;
        mDstHeight = dstHeight;
        return this;
    }

    public ImageEncodingHelper setFlip(boolean isFlipHorizontal, boolean isFlipVertical)
    {
        mIsFlipHorizontal = isFlipHorizontal;
        mIsFlipVertical = isFlipVertical;
        return this;
    }

    public ImageEncodingHelper setBackgroundHintColor(Color backgroundHintColor)
    {
        mBackgroundHintColor = backgroundHintColor;
        return this;
    }

    public ImageEncodingHelper setDeviceCMYKWorkaround(ColorSpace deviceCMYKWorkaround)
    {
        mColorSpaceWorkarounds.mDeviceCMYKWorkaround = deviceCMYKWorkaround;
        return this;
    }

    public ImageEncodingHelper setPostprocessor(ImageEncodingPostprocessor postprocessor)
    {
        mPostprocessor = postprocessor;
        return this;
    }

    public ImageEncodingHelper setOutputStream(OutputStream out)
    {
        mOut = new ImageEncodingOutputStream(out);
        return this;
    }

    public ImageEncodingOutput getOutput()
    {
        return mOut;
    }

    public ImageEncodingHelper setOutput(ImageEncodingOutput out)
    {
        mOut = out;
        return this;
    }

    public RenderedImage getImage()
    {
        return mImage;
    }

    public ImageEncodingDescriptor getDescriptor()
    {
        return mDescriptor;
    }

    /**
     * Writes bi-level data directly, packing each pixel value into a single bit.
     */
    public void writeBilevelImageDirectly(boolean invert) throws IOException {
        // Here, we assume we write binary data with no filters (e.g. no dithering).
        ImageEncodingOutput backupOut = mOut;
        // The packer is installed only for this call. It keeps the low bit of each data element
        // and packs eight of them per byte.
        mOut = new ImageEncodingOutput1Bit(invert, mOut);

        writeRawDataDirectly();

        // Restores the caller's output so that later encodes are not packed to bits.
        mOut = backupOut;
    }

    /**
     * Writes the image as bi-level (with dithering applied).
     */
    public void encodeRenderedImageAsBW(IPixelDither dither, boolean invert) throws IOException {
        // Encode as grayscale, feed this toward the dithering algorithm, and write the result
        // packed as bits.

        ImageEncodingOutput backupOut = mOut;
        // Order of the chain: grayscale bytes 0..255 go to the ditherer, which turns them into 0/1
        // values for the 1-bit packer, which writes whole bytes to the previous output.
        mOut = new ImageEncodingOutputDither(dither,
                new ImageEncodingOutput1Bit(invert, mOut));
        encodeRenderedImageAsGrayscale8bit();
        mOut = backupOut;
    }

    /**
     * Encodes the image as DeviceGray.
     *
     * @throws IOException If the underlying stream throws IOException.
     */
    public void encodeRenderedImageAsGrayscale8bit() throws IOException
    {
        encodeWithColorSpace(COLOR_SPACE_GRAY);
    }

    /**
     * Encodes the image as sRGB.
     *
     * @throws IOException If the underlying stream throws IOException.
     */
    public void encodeRenderedImageAsRGB() throws IOException
    {
        encodeWithColorSpace(COLOR_SPACE_RGB);
    }

    /**
     * Encodes in the same color space in which it is present in the image.
     *
     * @throws IOException If underlying stream throws IOException.
     */
    public void encodeRenderedImageAsNChannel() throws IOException {
        encodeWithColorSpace(mImage.getColorModel().getColorSpace());
    }

    /**
     * Encodes in CMYK. Images already in CMYK keep their color space; others use the
     * provided {@code DeviceCMYKWorkaround}.
     *
     * @throws IOException If underlying stream throws IOException.
     */
    public void encodeRenderedImageAsCMYK() throws IOException {
        ColorModel cm = mImage.getColorModel();
        // An image already in CMYK keeps its own space, so encodeWithColorSpace may write its
        // bytes directly instead of converting through the workaround.
        boolean isAlreadyCMYK = (cm.getColorSpace().getType() == ColorSpace.TYPE_CMYK);

        encodeWithColorSpace(isAlreadyCMYK
                ? cm.getColorSpace()
                : mColorSpaceWorkarounds.mDeviceCMYKWorkaround);
    }

    /**
     * Encodes the image using the specified color space for the destination.
     *
     * @param dstColorSpace New destination color space.
     */
    public void encodeWithColorSpace(ColorSpace dstColorSpace) throws IOException
    {
        dstColorSpace = mColorSpaceWorkarounds.workaroundColorSpace(dstColorSpace);
        ColorModel srcColorModel = mImage.getColorModel();
        ColorSpace srcColorSpace = mColorSpaceWorkarounds.workaroundColorSpace(
                srcColorModel.getColorSpace());
        // Both spaces pass through the same workaround mapping first, so a source space and its
        // workaround counterpart compare equal.
        boolean isAlreadyConverted = Objects.equals(srcColorSpace, dstColorSpace);
        boolean shouldApplyBackgroundHint =
                mBackgroundHintColor != null &&
                srcColorModel.hasAlpha();
        if (!isAlreadyConverted) {
            encodeWithConversion(dstColorSpace);
        } else if (!shouldApplyBackgroundHint &&
                mPostprocessor == null &&
                srcColorModel instanceof ComponentColorModel &&
                !srcColorModel.isAlphaPremultiplied() &&
                srcColorModel.getTransferType() == DataBuffer.TYPE_BYTE) {
            writeRawDataDirectly();
        } else {
            encodeWithBackgroundHintOnly();
        }
    }

    /**
     * Converts the image to the specified color space.
     */
    private void encodeWithConversion(ColorSpace dstColorSpace) throws IOException
    {
        int srcWidth = mImage.getWidth();
        int srcHeight = mImage.getHeight();
        ColorModel srcColorModel = mImage.getColorModel();
        ColorSpace srcColorSpace = mColorSpaceWorkarounds.workaroundColorSpace(
                srcColorModel.getColorSpace());
        boolean hasAlpha = srcColorModel.hasAlpha();
        int numSrcColorComponents = srcColorSpace.getNumComponents();
        boolean shouldApplyBackgroundHint =
                mBackgroundHintColor != null &&
                hasAlpha;

        // Prepare background components and the conversion cache.
        int numDstColorComponents = dstColorSpace.getNumComponents();
        // Without a hint, the zero-filled array is never read; it only keeps the variable
        // non-null.
        float[] backgroundComponents = shouldApplyBackgroundHint
                ? mColorSpaceWorkarounds.safeGetColorComponents(mBackgroundHintColor, dstColorSpace)
                : new float[numDstColorComponents];
        int hash = 0;
        // The cache keys are byte arrays, so the cache is used only when the transfer type makes
        // getDataElements return byte[].
        boolean useCache = USE_CACHE &&
                srcColorModel.getTransferType() == DataBuffer.TYPE_BYTE;

        byte[][] srcCache = new byte[CACHE_SIZE][];
        byte[][] dstCache = new byte[CACHE_SIZE][numDstColorComponents];

        Raster raster = getRenderedImageRaster(mImage);

        // Holds one destination line; it is filled, written and reused for every row.
        byte[] buf = new byte[mDstWidth * numDstColorComponents];
        Object data = null;
        float[] srcComponents = null;

        for (int dstY = 0; dstY < mDstHeight; ++dstY) {
            // Nearest neighbour sampling. For example, a source height of 100 scaled to 50 maps
            // destination row 10 to source row 10 * 100 / 50 = 20. With vertical flip, row 20
            // becomes 100 - 20 - 1 = 79.
            int srcY = dstY * srcHeight / mDstHeight;
            srcY = mIsFlipVertical ? srcHeight - srcY - 1 : srcY;

            for (int dstX = 0, index = 0; dstX < mDstWidth; ++dstX) {
                int srcX = dstX * srcWidth / mDstWidth;
                srcX = mIsFlipHorizontal ? srcWidth - srcX - 1 : srcX;
                data = raster.getDataElements(srcX, srcY, data);

                if (useCache) {
                    // Pixels are cached by a 9-bit hash of their raw bytes, so the table has 512
                    // slots. A colliding pixel replaces that slot's previous entry, and its result
                    // is recomputed below.
                    hash = Arrays.hashCode((byte[]) data) & CACHE_BIT_MASK;
                    if (srcCache[hash] == null) {
                        // The clone is needed because getDataElements reuses the same array for
                        // every pixel. Storing that array directly would change the key with each
                        // read.
                        srcCache[hash] = ((byte[]) data).clone();
                    } else {
                        if (Arrays.equals((byte[]) data, srcCache[hash])) {
                            System.arraycopy(dstCache[hash], 0, buf, index, numDstColorComponents);
                            index += numDstColorComponents;
                            // The cached bytes were stored after the background hint and
                            // postprocessor ran, so skipping them here still gives the final
                            // output for this pixel value.
                            continue;
                        } else {
                            // Overwrites the slot's key in place. All pixels of one raster have
                            // the same number of data elements, so the lengths match.
                            System.arraycopy(data, 0, srcCache[hash], 0, srcCache[hash].length);
                        }
                    }
                }

                // Convert to destination color space, possibly with alpha.
                srcComponents = srcColorModel.getNormalizedComponents(data, srcComponents, 0);
                // Every conversion passes through sRGB: first source to RGB, then RGB to
                // destination.
                float[] rgbComponents = srcColorSpace.toRGB(srcComponents);
                float[] dstComponents = dstColorSpace.fromRGB(rgbComponents);

                // Apply background hint.
                float alpha = hasAlpha ? srcComponents[numSrcColorComponents] : 1;
                if (shouldApplyBackgroundHint) {
                  lerpComponents(
                          dstComponents, numDstColorComponents,
                          backgroundComponents, dstComponents,
                          alpha);
                }

                // Save components in the buffer.
                for (int c = 0; c < numDstColorComponents; c++) {
                    // Normalized 0..1 values become 0..255 bytes. For example, 0.5 * 255 = 127.5
                    // rounds to 128.
                    buf[index + c] = (byte)Math.round(dstComponents[c] * 255f);
                }

                // Apply postprocessor if specified.
                if (mPostprocessor != null) {
                    mPostprocessor.postprocessPixel(buf, index, numDstColorComponents, alpha);
                }

                // Save pixel in dstCache, if it is being used.
                if (useCache) {
                    // Must run after the postprocessor so that cache hits reproduce its changes.
                    System.arraycopy(buf, index, dstCache[hash], 0, numDstColorComponents);
                }
                index += numDstColorComponents;
            }

            mOut.writeBytes(buf);
            mOut.endLine();
        }
    }

    /**
     * Writes the image directly to output line by line, without changing color space,
     * but applying the background hint and postprocessor, if present.
     */
    private void encodeWithBackgroundHintOnly() throws IOException {
        int srcWidth = mImage.getWidth();
        int srcHeight = mImage.getHeight();
        ColorModel colorModel = mImage.getColorModel();
        ColorSpace colorSpace = colorModel.getColorSpace();
        boolean hasAlpha = colorModel.hasAlpha();

        Object data = null; // Buffer for reading pixels.
        int numColorComponents = colorModel.getNumColorComponents();
        boolean shouldApplyBackgroundHint = mBackgroundHintColor != null && hasAlpha;

        // These zero components are used only when a hint applies.
        float backgroundComponents[] = new float[numColorComponents];
        if (shouldApplyBackgroundHint) {
            backgroundComponents = mColorSpaceWorkarounds.safeGetColorComponents(
                    mBackgroundHintColor, colorSpace);
        }

        Raster raster = getRenderedImageRaster(mImage);
        byte[] buf = new byte[numColorComponents];

        // Perform actual re-encoding.
        float[] normalizedComponents = new float[colorModel.getNumComponents()];
        for (int dstY = 0; dstY < mDstHeight; ++dstY) {
            int srcY = dstY * srcHeight / mDstHeight;
            srcY = mIsFlipVertical ? srcHeight - srcY - 1 : srcY;

            for (int dstX = 0; dstX < mDstWidth; ++dstX) {
                int srcX = dstX * srcWidth / mDstWidth;
                srcX = mIsFlipHorizontal ? srcWidth - srcX - 1 : srcX;
                data = raster.getDataElements(srcX, srcY, data);
                normalizedComponents = colorModel.getNormalizedComponents(
                        data, normalizedComponents, 0);

                // Apply background hint.
                float alpha = hasAlpha ? normalizedComponents[numColorComponents] : 1;
                if (shouldApplyBackgroundHint) {
                    lerpComponents(
                            normalizedComponents, numColorComponents,
                            backgroundComponents, normalizedComponents,
                            alpha);
                }

                // Apply to buffer along with postprocessor.
                for (int i = 0; i < numColorComponents; i++) {
                    buf[i] = (byte)Math.round(normalizedComponents[i] * 255f);
                }

                if (mPostprocessor != null) {
                    // buf holds a single pixel here, so the index is always 0 and the pixel is
                    // written immediately.
                    mPostprocessor.postprocessPixel(buf, 0, numColorComponents, alpha);
                }

                // Write to output.
                mOut.writeBytes(buf);
            }

            mOut.endLine();
        }
    }

    /**
     * Dumps raw data directly from the first raster data to the current output.
     */
    private void writeRawDataDirectly() throws IOException {
        Raster raster = getRenderedImageRaster(mImage);

        int srcWidth = mImage.getWidth();
        int srcHeight = mImage.getHeight();

        // Skip the alpha channel, if present.
        int numColorElements = Math.max(1,
                                        raster.getNumDataElements() -
                                        (mImage.getColorModel().hasAlpha() ? 1 : 0));

        byte[] data = null;
        for (int dstY = 0; dstY < mDstHeight; ++dstY) {
            int srcY = dstY * srcHeight / mDstHeight;
            srcY = mIsFlipVertical ? srcHeight - srcY - 1 : srcY;

            for (int dstX = 0; dstX < mDstWidth; ++dstX) {
                // Get one pixel -- color and alpha, if we have it.
                int srcX = dstX * srcWidth / mDstWidth;
                srcX = mIsFlipHorizontal ? srcWidth - srcX - 1 : srcX;
                // The cast needs byte data. encodeWithColorSpace takes this path only for byte
                // transfer types.
                data = (byte[])raster.getDataElements(srcX, srcY, data);

                // Write to the output.
                mOut.writeBytes(data, 0, numColorElements);
            }

            mOut.endLine();
        }
    }

    private boolean isMultiTile()
    {
        int tilesX = mImage.getNumXTiles();
        int tilesY = mImage.getNumYTiles();
        return tilesX != 1 || tilesY != 1;
    }

    private void makeDescriptor()
    {
        // Most general destination parameters are the default.
        mCanDumpFirstTileDirectly = false;
        mHasMultipleTransparentIndices = false;

        // The defaults describe 8-bit sRGB, which encode() falls back to when nothing else
        // applies.
        ColorSpace dstColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
        boolean isIndexed = false;
        boolean isBinary = false;
        int dstNumComponents = 3;
        int dstBitsPerComponent = 8;
        int dstBitsPerPixel = 8 * dstNumComponents;
        Color[] palette = null;
        int transparentColorIndex = -1;

        ColorModel cm = mImage.getColorModel();
        ColorSpace cs = cm.getColorSpace();

        // Only tile (0, 0) is analyzed. dumpFirstTileDirectly also reads only this tile, which is
        // why multi-tile images never take that path.
        Raster raster = mImage.getTile(0, 0);
        DataBuffer buffer = raster.getDataBuffer();

        // Only single-tile images can have their first tile dumped directly.
        if (!isMultiTile())
        {
            // If the color model is a packed gray image, we can dump the data directly without
            // going further.
            int srcNumComponents = cm.getNumComponents();
            if (srcNumComponents == 1 &&
                cs.getType() == ColorSpace.TYPE_GRAY)
            {
                // Assume data is good if color space is.
                if (cm.getTransferType() == DataBuffer.TYPE_BYTE &&
                    buffer.getDataType() == DataBuffer.TYPE_BYTE)
                {
                    mCanDumpFirstTileDirectly = true;
                    dstColorSpace = cs;
                    isIndexed = false;
                    isBinary = false;
                    dstNumComponents = 1;
                    // Gray pixels may be packed below 8 bits, so bits per component follow the
                    // pixel size, for example 1, 2, 4 or 8.
                    dstBitsPerPixel = cm.getPixelSize();
                    dstBitsPerComponent = dstBitsPerPixel;
                }
            }
            // If the color model is a packed indexed image, we can dump the data directly
            // without going further.
            else if ((mFlags & FLAG_ALLOW_INDEXED) != 0 &&
                     cm instanceof IndexColorModel)
            {
                // This branch is checked before the binary one. A 1-bit binary IndexColorModel
                // with indexed allowed is therefore encoded as indexed, with isBinary also set.
                if (cm.getTransferType() == DataBuffer.TYPE_BYTE &&
                    buffer.getDataType() == DataBuffer.TYPE_BYTE)
                {
                    mCanDumpFirstTileDirectly = true;
                    mHasMultipleTransparentIndices = getNumTransparentColorsInPalette(cm) > 1;
                    dstColorSpace = cs;
                    isIndexed = true;
                    isBinary = isBinaryColorModel(cm);
                    dstNumComponents = cm.getNumComponents();
                    // Bits per component describe the palette entries; the pixel data uses the
                    // color model's pixel size.
                    dstBitsPerComponent = 8;
                    dstBitsPerPixel = cm.getPixelSize();
                    palette = extractPalette(cm);
                    transparentColorIndex = getIndexOfFirstTransparentColorInPalette(cm);
                }
            }
            else if ((mFlags & FLAG_ALLOW_BINARY) != 0 &&
                     isBinaryColorModel(cm))
            {
                if (cm.getTransferType() == DataBuffer.TYPE_BYTE &&
                    buffer.getDataType() == DataBuffer.TYPE_BYTE)
                {
                    mCanDumpFirstTileDirectly = true;
                    mHasMultipleTransparentIndices = getNumTransparentColorsInPalette(cm) > 1;
                    dstColorSpace = cs;
                    isIndexed = false;
                    isBinary = true;
                    dstNumComponents = cm.getNumComponents();
                    dstBitsPerComponent = 8;
                    dstBitsPerPixel = 1;
                    palette = extractPalette(cm);
                    transparentColorIndex = getIndexOfFirstTransparentColorInPalette(cm);
                }
            }
            else if (cm instanceof ComponentColorModel &&
                     ((srcNumComponents == 3) ||
                      ((srcNumComponents == 4) && ((mFlags & FLAG_ALLOW_CMYK) != 0))) &&
                     !cm.hasAlpha() &&
                     areBandOffsetsOk(raster))
            {
                // If we have 3 or 4 components, with no alpha and no indexed color, it's
                // possible we are already looking at the required packed RGB or CMYK.
                // We only accept this if the band offsets in the SampleModel are 0, 1, ...
                if (cm.getTransferType() == DataBuffer.TYPE_BYTE &&
                    buffer.getDataType() == DataBuffer.TYPE_BYTE &&
                    buffer.getOffset() == 0 &&
                    buffer.getNumBanks() == 1)
                {
                    // Requires one bank starting at offset 0, so the byte array is exactly the
                    // pixel data. The size of component 0 is used for all components.
                    mCanDumpFirstTileDirectly = true;
                    dstColorSpace = cs;
                    isIndexed = false;
                    isBinary = false;
                    dstNumComponents = cm.getNumComponents();
                    dstBitsPerComponent = cm.getComponentSize(0);
                    dstBitsPerPixel = cm.getPixelSize();
                }
            }
        }

        // If we can use CMYK, do it for everything that isn't packed as an immediately output-able
        // image, but with colors in CMYK.
        if (!mCanDumpFirstTileDirectly &&
            (mFlags & FLAG_ALLOW_CMYK) != 0 &&
            cs.getType() == ColorSpace.TYPE_CMYK)
        {
            // Runs only when no direct dump was chosen. The descriptor then says CMYK, so encode()
            // converts through encodeRenderedImageAsCMYK instead of RGB.
            mCanDumpFirstTileDirectly = false;
            dstColorSpace = cs;
            isIndexed = false;
            isBinary = false;
            dstNumComponents = 4;
            dstBitsPerComponent = 8;
            dstBitsPerPixel = 32;
            transparentColorIndex = -1;
        }

        boolean canTransparencyBeHandledByPalette = canPaletteHandleTransparency(cm);
        mDescriptor = new ImageEncodingDescriptor(
                dstColorSpace,
                isIndexed,
                isBinary,
                dstNumComponents,
                dstBitsPerComponent,
                dstBitsPerPixel,
                palette,
                transparentColorIndex,
                canTransparencyBeHandledByPalette);
    }

    private static Color[] extractPalette(ColorModel colorModel)
    {
        if (isBinaryColorModel(colorModel))
        {
            ColorSpace colorSpace = colorModel.getColorSpace();

            int[] components0 = colorModel.getComponents(0, null, 0);
            float[] normalizedComponents0 =
                    colorModel.getNormalizedComponents(components0, 0, null, 0);
            // Binary models have alpha 0 at index 0 and 255 at index 1, which gives alphas 0 and
            // 1.
            float alpha0 = colorModel.getAlpha(0) / 255f;
            Color color0 = new Color(colorSpace, normalizedComponents0, alpha0);

            int[] components1 = colorModel.getComponents(1, null, 0);
            float[] normalizedComponents1 =
                    colorModel.getNormalizedComponents(components1, 0, null, 0);
            float alpha1 = colorModel.getAlpha(1) / 255f;
            Color color1 = new Color(colorSpace, normalizedComponents1, alpha1);

            return new Color[] { color0, color1 };
        }
        else if (colorModel instanceof IndexColorModel)
        {
            boolean hasAlpha = colorModel.hasAlpha();
            IndexColorModel indexColorModel = (IndexColorModel)colorModel;

            int numColors = indexColorModel.getMapSize();
            Color[] palette = new Color[numColors];

            for (int i = 0; i < numColors; ++i) {
                // getRGB returns packed ARGB. When the model has no alpha, the alpha byte is
                // ignored and the color is opaque.
                palette[i] = new Color(indexColorModel.getRGB(i), hasAlpha);
            }

            return palette;
        }
        else
        {
            throw new IllegalArgumentException(
                    "ImageEncodingHelper.extractPalette() called for illegal color model.");
        }
    }

    private static boolean areBandOffsetsOk(Raster r)
    {
        SampleModel sm = r.getSampleModel();

        if (sm instanceof ComponentSampleModel)
        {
            ComponentSampleModel csm = (ComponentSampleModel)sm;
            int[] bandOffsets = csm.getBandOffsets();
            for (int i = 0; i < bandOffsets.length; ++i)
            {
                // Number i component should be stored at position i in the final
                // array. Otherwise, reject.
                if (bandOffsets[i] != i)
                {
                    return false;
                }
            }
        }

        // Sample models other than ComponentSampleModel are not checked and pass.
        return true;
    }

    public void encode() throws IOException {
        if (mCanDumpFirstTileDirectly) {
            dumpFirstTileDirectly();
        } else if (isCMYKOutput()) {
            encodeRenderedImageAsCMYK();
        } else {
            encodeRenderedImageAsRGB();
        }
    }

    private void dumpFirstTileDirectly() throws IOException {
        // Palettes with several zero-alpha entries go through the slower path that remaps them to
        // one index.
        if (mHasMultipleTransparentIndices) {
            dumpFirstTileWorkaroundMultipleTransparentIndices();
            return;
        }

        // Rows are padded to whole bytes. For example, a width of 10 at 1 bit per pixel needs (10
        // + 7) / 8 = 2 bytes per line.
        int lineLength = (mImage.getWidth() * mDescriptor.mBitsPerPixel + 7) / 8;

        Raster raster = mImage.getTile(0, 0);
        DataBuffer buffer = raster.getDataBuffer();

        // If the color model is a packed gray image, indexed image, 1-bit indexed image
        // then exports can be done directly.
        byte[] data = ((DataBufferByte)buffer).getData();

        // Sanity check -- data size must match the image height times the line length.
        if (data.length != mImage.getHeight() * lineLength) {
            throw new IllegalArgumentException(
                    "ImageEncodingHelper.dumpFirstTileDirectly() called for illegal color model.");
        }

        // Rows are copied exactly as stored in the tile at y * lineLength. Destination size and
        // flip settings are not applied on this path.
        for (int y = 0; y < mImage.getHeight(); ++y) {
            mOut.writeBytes(data, y * lineLength, lineLength);
            mOut.endLine();
        }
    }

    private void dumpFirstTileWorkaroundMultipleTransparentIndices() throws IOException {
        int lineLength = (mImage.getWidth() * mDescriptor.mBitsPerPixel + 7) / 8;

        Raster raster = mImage.getTile(0, 0);
        DataBuffer buffer = raster.getDataBuffer();

        ColorModel colorModel = mImage.getColorModel();
        int pixelSize = colorModel.getPixelSize();
        // For example, a pixel size of 4 gives a mask of 0xF and two pixels per byte. The pixel
        // size must divide 8 for the shift loop to cover whole pixels.
        int pixelMask = (1 << pixelSize) - 1;
        int height = mImage.getHeight();

        // Sanity check -- data size must match the image height times the line length.
        if (buffer.getSize() != mImage.getHeight() * lineLength) {
            throw new IllegalArgumentException(
                    "ImageEncodingHelper.dumpFirstTileDirectly() called for illegal color model.");
        }

        for (int y = 0; y < height; ++y) {
            int lineStartOffset = y * lineLength;

            for (int x = 0; x < lineLength; ++x) {
                int srcValue = buffer.getElem(lineStartOffset + x);
                int dstValue = 0;

                // Write the first transparent color index into pixels having zero alpha.
                for (int shift = 0; shift < 8; shift += pixelSize) {
                    // Reads pixels from the low bits upward and puts each back at the same shift,
                    // so pixel order within the byte is unchanged.
                    int pixel = (srcValue >> shift) & pixelMask;
                    if (colorModel.getAlpha(pixel) == 0) {
                        // Every fully transparent index is folded into the first transparent one.
                        // The output then needs only mTransparentColorIndex to express
                        // transparency.
                        pixel = mDescriptor.mTransparentColorIndex;
                    }
                    dstValue |= pixel << shift;
                }

                mOut.writeByte(dstValue);
            }

            mOut.endLine();
        }
    }

    private boolean isCMYKOutput() {
        if ((mFlags & ImageEncodingHelper.FLAG_ALLOW_CMYK) != 0) {
            ColorSpace colorSpace = mDescriptor.mColorSpace;
            return colorSpace.getType() == ColorSpace.TYPE_CMYK;
        }
        return false;
    }

    private static int getNumTransparentColorsInPalette(ColorModel colorModel)
    {
        if (!canPaletteHandleTransparency(colorModel))
        {
            // Also returns zero for models whose palette cannot express transparency.
            return 0;
        }

        // Get number of colors in palette
        int numColorsInPalette = 0;
        if (colorModel instanceof IndexColorModel)
        {
            numColorsInPalette = ((IndexColorModel)colorModel).getMapSize();
        }
        else if (isBinaryColorModel(colorModel))
        {
            numColorsInPalette = 2;
        }

        int numTransparentColors = 0;

        for (int i = 0; i < numColorsInPalette; ++i)
        {
            if (colorModel.getAlpha(i) == 0)
            {
                ++numTransparentColors;
            }
        }

        return numTransparentColors;
    }

    private static int getIndexOfFirstTransparentColorInPalette(ColorModel colorModel)
    {
        if (!canPaletteHandleTransparency(colorModel))
        {
            // Returns -1 when there is no fully transparent entry or the model cannot express one.
            return -1;
        }

        // Get number of colors in palette
        int numColorsInPalette = 0;
        if (colorModel instanceof IndexColorModel)
        {
            numColorsInPalette = ((IndexColorModel)colorModel).getMapSize();
        }
        else if (isBinaryColorModel(colorModel))
        {
            numColorsInPalette = 2;
        }

        for (int i = 0; i < numColorsInPalette; ++i)
        {
            if (colorModel.getAlpha(i) == 0)
            {
                return i;
            }
        }

        return -1;
    }

    public static boolean canPaletteHandleTransparency(ColorModel colorModel) {
        // BITMASK transparency means each palette entry is either fully opaque or fully
        // transparent, which a transparent index can express.
        return (colorModel instanceof IndexColorModel &&
                colorModel.getTransparency() == Transparency.BITMASK) ||
                isBinaryColorModel(colorModel);
    }

    public void encodeMask(boolean invert) throws IOException {
        int srcWidth = mImage.getWidth();
        int srcHeight = mImage.getHeight();

        ColorModel colorModel = mImage.getColorModel();
        // The mask comes from the alpha channel, so images without one are rejected.
        if (!colorModel.hasAlpha()) {
            throw new IllegalStateException("Image doesn't have an alpha channel");
        }

        Object data = null;
        int numColorComponents = colorModel.getNumColorComponents();

        Raster raster = getRenderedImageRaster(mImage);

        // Perform actual re-encoding.
        float[] normalizedComponents = new float[colorModel.getNumComponents()];

        // Bits are packed per destination row, and endLine pads each row to a whole byte.
        ImageEncodingOutput bilevelOut = new ImageEncodingOutput1Bit(invert, mOut);

        for (int dstY = 0; dstY < mDstHeight; ++dstY) {
            int srcY = dstY * srcHeight / mDstHeight;
            srcY = mIsFlipVertical ? srcHeight - srcY - 1 : srcY;

            for (int dstX = 0; dstX < mDstWidth; ++dstX) {
                int srcX = dstX * srcWidth / mDstWidth;
                srcX = mIsFlipHorizontal ? srcWidth - srcX - 1 : srcX;
                data = raster.getDataElements(srcX, srcY, data);
                normalizedComponents = colorModel.getNormalizedComponents(
                        data, normalizedComponents, 0);

                // Apply to buffer.
                int alpha = normalizedComponents[numColorComponents] < ALPHA_THRESHOLD ? 0 : 1;
                bilevelOut.writeByte(alpha);
            }

            bilevelOut.endLine();
        }
    }

    /**
     * Encodes the image of the enclosing helper to the given stream.
     */
    public class RenderedImageEncoder implements ImageEncoder
    {
        public String getImplicitFilter()
        {
            return null;
        }

        public void writeTo(OutputStream out) throws IOException
        {
            setOutputStream(out).encode();
            // Replaces the output so the helper no longer refers to the caller's stream.
            setOutputStream(null);
        }
    }

    public static ImageEncoder createRenderedImageEncoder(RenderedImage image)
    {
        // The encoder is an inner class bound to this helper, so it uses the helper's descriptor
        // and settings.
        return new ImageEncodingHelper(image, FLAGS_ALLOW_ALL).new RenderedImageEncoder();
    }

    public static boolean isBinaryColorModel(ColorModel colorModel)
    {
        // Detect binary color mask.
        return (colorModel.getPixelSize() == 1) &&
                colorModel.getAlpha(0) == 0 &&
                colorModel.getAlpha(1) == 255;
    }

    /**
     * Does linear interpolation of color components via alpha.
     * alpha = 0 -> dst = a
     * alpha = 1 -> dst = b
     * @param dst Destination array.
     * @param numComponents Number of elements in the destination.
     * @param a The value when alpha = 0.
     * @param b The value when alpha = 1.
     * @param alpha alpha value, fraction controlling how much to use from a and b, resp.
     */
    private static void lerpComponents(
            float[] dst, int numComponents,
            float[] a, float[] b,
            float alpha) {
        for (int i = 0; i < numComponents; ++i) {
          // For example, a background of 1.0, a color of 0.0 and alpha 0.25 give 0.75, mostly
          // background. dst may be the same array as b; each element is read before it is written.
          dst[i] = a[i] * (1 - alpha) + b[i] * alpha;
        }
    }

    /**
     * Wrapper around RenderedImage.getData and BufferedImage.getRaster. These are semantically
     * different (getData returns a snapshot), but that does not matter for the
     * purposes of the encoder.
     */
    private static Raster getRenderedImageRaster(RenderedImage image)
    {
        if (image instanceof BufferedImage)
        {
            // A BufferedImage raster shares the image's storage, while getData returns a copy.
            // Both are only read here.
            return ((BufferedImage)image).getRaster();
        }
        else
        {
            return image.getData();
        }
    }

    public static class ImageEncodingOutputDither implements ImageEncodingOutput {
        private final IPixelDither mDither;
        private final ImageEncodingOutput mDelegate;

        private int mX = 0;
        private int mY = 0;

        public ImageEncodingOutputDither(IPixelDither dither, ImageEncodingOutput delegate)
        {
            mDither = dither;
            mDelegate = delegate;
        }

        @Override
        public void writeByte(int data) throws IOException
        {
            // The ditherer needs pixel coordinates, which are counted here and reset per line in
            // endLine.
            int ditheredValue = mDither.dither(mX, mY, data) ? 1 : 0;
            mDelegate.writeByte(ditheredValue);
            ++mX;
        }

        @Override
        public void endLine() throws IOException {
            mDelegate.endLine();
            mX = 0;
            ++mY;
        }
    }

    public static class ImageEncodingOutput1Bit implements ImageEncodingOutput {
        private final boolean mInvert;
        private final ImageEncodingOutput mDelegate;

        private int mAccumulator = 0;
        private int mX = 0;

        private static final int MOD_MASK_BIT_POSITION = 7;

        public ImageEncodingOutput1Bit(boolean invert, ImageEncodingOutput delegate)
        {
            mInvert = invert;
            mDelegate = delegate;
        }

        @Override
        public void writeByte(int data) throws IOException
        {
            // Assuming the input data is in 0-1 range, this is fine.
            mAccumulator = (mAccumulator << 1) | (data & 1);
            ++mX;

            // MOD_MASK_BIT_POSITION is 7, so a byte is flushed after every 8th bit. Only the low
            // bit of each input is kept, and the first bit written ends up in the most significant
            // position.
            if ((mX & MOD_MASK_BIT_POSITION) == 0)
            {
                flushAccumulator();
            }
        }

        @Override
        public void endLine() throws IOException {
            int bitPosition = mX & MOD_MASK_BIT_POSITION;
            if (bitPosition > 0)
            {
                // Pads a partial last byte with zero bits at the low end; for example, 3 pending
                // bits are shifted left by 5. With invert, the padding bits become 1, because the
                // whole byte is inverted.
                mAccumulator <<= 8 - bitPosition;
                flushAccumulator();
            }

            // Each line starts on a fresh byte.
            mDelegate.endLine();
            mX = 0;
        }

        private void flushAccumulator() throws IOException {
            // The accumulator is never cleared. Older bits are shifted above bit 7 and dropped by
            // the 0xFF mask.
            mDelegate.writeByte((mInvert ? ~mAccumulator : mAccumulator) & 0xFF);
        }
    }

    public static class ImageEncodingOutputStream implements ImageEncodingOutput {

        private final OutputStream mBufferedOut;

        public ImageEncodingOutputStream(OutputStream out) {
            mBufferedOut = new BufferedOutputStream(out);
        }

        @Override
        public void writeBytes(byte[] data, int offset, int length) throws IOException {
            mBufferedOut.write(data, offset, length);
        }

        @Override
        public void writeByte(int data) throws IOException {
            mBufferedOut.write(data);
        }

        @Override
        public void endLine() throws IOException {
            // Flushing at each line end pushes that line to the wrapped stream. The stream itself
            // is never closed here.
            mBufferedOut.flush();
        }
    }

    private static class MaskEncoder implements ImageEncoder {
        private final RenderedImage img;

        public MaskEncoder(RenderedImage img) {
            this.img = img;
        }

        public void writeTo(OutputStream out) throws IOException {
            // Inverted, so transparent pixels are written as 1 bits and opaque pixels as 0 bits.
            new ImageEncodingHelper(img).setOutputStream(out).encodeMask(true);
        }

        public String getImplicitFilter() {
            return null;
        }
    }

    public static ImageEncoder createMaskEncoder(RenderedImage img) {
        return new MaskEncoder(img);
    }
}
