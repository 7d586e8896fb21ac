/*
 * Collects IOCA image parameters and compressed data chunks, then paints the result to an
 * AFPBoxPainter. Data goes in one of three stores: one buffer for a non-banded image, one buffer
 * per band for a banded image, and an optional 1-bit transparency mask. paint() decompresses the
 * mask, then the image, then checks the sizes, and then either fills a solid rectangle or builds a
 * BufferedImage and draws it translated by the image offset. setParameters (and
 * setTransparencyMaskParameters, if there is a mask) must run before the matching add methods, and
 * all data must be added before paint().
 */
package de.dorrevia.mtext.afpbox.paint.ioca;

import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.awt.BinaryColorModel;
import de.dorrevia.mtext.afpbox.color.awt.GeneralOpaqueIndexColorModel;
import de.dorrevia.mtext.afpbox.color.awt.ThresholdColorModel;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.BitArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressor;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressor.BandDecompressorType;
import de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.BandDecompressors;
import de.dorrevia.mtext.afpbox.ioca.IOCABitOrder;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCARecordingAlgorithm;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * A class for banded and non-banded images with zero or one transparency masks.
 */
public final class AFPBoxImagePainter {
	/**
	 * Target of the final step: paint() ends in either a fill or a drawImage call on it.
	 */
	private final AFPBoxPainter mPainter;
	private final AFPColorManager mColorManager;
	/**
	 * Passed to IOCAColorModels together with the image color when a color model is built.
	 */
	private AFPGeneralColor mBackgroundColorHint;

	/**
	 * Set by setParameters; the add methods and paint() read it without a null check, so it must
	 * be set first.
	 */
	private IOCAImageParameters mParameters;
	/**
	 * Its presence alone decides whether the image gets an alpha channel everywhere below.
	 */
	private IOCAImageParameters mTransparencyMaskParameters;

	// Image data
	private ChunkedByteArray mData = null; // only if not banded
	/**
	 * Element i holds the band numbered i + 1, so the array length equals the band count from the
	 * parameters.
	 */
	private ChunkedByteArray[] mBandData = null; // only if banded
	private ChunkedByteArray mTransparencyMaskData = null; // only if mTransparencyMaskParameters
	/**
	 * Kept after decompression so paintBufferedImage can tell whether the BufferedImage already
	 * exists (BYPASS) or still has to be built from raw data (STANDARD).
	 */
	private BandDecompressor mImageDataDecompressor;

	// Image
	private ColorModel mColorModel;
	/**
	 * Set before the data buffer is built, because getResultBits reads its sample sizes.
	 */
	private SampleModel mSampleModel;
	/**
	 * Filled directly by a BYPASS decompressor, or by makeBufferedImageFromData for STANDARD ones.
	 */
	private BufferedImage mBufferedImage;

	/**
	 * Creates a new painter.
	 * 
	 * @param painter      The painter to which the image shall be painted.
	 * @param colorManager The color manager used to build the image colors.
	 */
	public AFPBoxImagePainter(AFPBoxPainter painter, AFPColorManager colorManager) {
		mPainter = painter;
		mColorManager = colorManager;
	}

	/**
	 * Sets a background color hint to be used, if the IDE size does not specify any
	 * background color.
	 * 
	 * @param backgroundColorHint The background color hint or {@code null}.
	 * @throws AFPException
	 */
	public void setBackgroundColorHint(AFPGeneralColor backgroundColorHint) throws AFPException {
		mBackgroundColorHint = backgroundColorHint;
	}

	/**
	 * Sets the image parameters.
	 * 
	 * @param parameters The image parameters, must not be {@code null}.
	 * @throws AFPException
	 */
	public void setParameters(IOCAImageParameters parameters) throws AFPException {
		// Validating first means an unsupported encoding throws before any state is replaced.
		validateEncoding(parameters);
		mParameters = new IOCAImageParameters(parameters);
		// Each call creates new empty buffers, so data added before a repeated call is dropped.
		if (mParameters.mBitCountsForBands != null) {
			mBandData = new ChunkedByteArray[mParameters.mBitCountsForBands.length];
			for (int bandIndex = 0; bandIndex < mBandData.length; bandIndex++) {
				mBandData[bandIndex] = new ChunkedByteArray();
			}
		} else {
			mData = new ChunkedByteArray();
		}
	}

	/**
	 * Sets the transparency mask parameters.
	 * 
	 * @param transparencyMaskParameters The image parameters, must not be {@code null}.
	 * @throws AFPException
	 */
	public void setTransparencyMaskParameters(IOCAImageParameters transparencyMaskParameters) throws AFPException {
		validateEncoding(transparencyMaskParameters);
		mTransparencyMaskParameters = new IOCAImageParameters(transparencyMaskParameters);
		// Starts a new empty mask buffer, so addTransparencyMaskData works only after this call.
		mTransparencyMaskData = new ChunkedByteArray();
	}

	private static void validateEncoding(IOCAImageParameters parameters) throws AFPException {
		// Checks run in order: compression present, recording present unless solid fill, bit order
		// absent or left-to-right, and recording RIDIC unless solid fill. The last check throws
		// AFPAssortedException; the others throw AFPDataException.
		if (parameters.mCompressionAlgorithm == null)
			throw new AFPDataException("Missing compression algorithm.");
		if (parameters.mCompressionAlgorithm != IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE
				&& parameters.mRecordingAlgorithm == null) {
			throw new AFPDataException("Missing recording algorithm.");
		}

		if (parameters.mBitOrder != null && parameters.mBitOrder != IOCABitOrder.LEFT_TO_RIGHT)
			throw new AFPDataException(String.format("Unsupported bit order: %s", parameters.mBitOrder));
		if (parameters.mCompressionAlgorithm != IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE
				&& parameters.mRecordingAlgorithm != IOCARecordingAlgorithm.RIDIC) {
			throw new AFPAssortedException("Unsupported recording algorithm.");
		}
	}

	/**
	 * Adds image data to the non-banded image. All data must be added before calling
	 * {@link #paint()}.
	 * 
	 * @param data The data to add.
	 * @throws IOException
	 */
	public void addData(byte[] data) throws IOException {
		// A solid fill rectangle carries no pixel data, so no data may be added for it.
		if (mParameters.mCompressionAlgorithm == IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE)
			throw new AFPDataException("setData() is not allowed for solid fill rectangle.");
		if (mParameters.mBitCountsForBands != null)
			throw new AFPDataException("Cannot set non-banded image data of a banded image.");
		mData.addChunk(data);
	}

	/**
	 * Adds banded image data. The band number must be a value from 1 to the number
	 * of image bands (inclusive). All data must be added before calling
	 * {@link #paint()}.
	 * 
	 * @param bandNumber The band number (1-based) of the image data to add; must be
	 *                   within the number of bands of the image.
	 * @param bandData   The data to add.
	 * @throws IOException
	 */
	public void addBandData(int bandNumber, byte[] bandData) throws IOException {
		if (mParameters.mCompressionAlgorithm == IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE)
			throw new AFPDataException("setData() is not allowed for solid fill rectangle.");
		if (mParameters.mBitCountsForBands == null)
			throw new AFPDataException("Cannot set band data of a non-banded image.");
		if (bandNumber <= 0 || bandNumber > mParameters.mBitCountsForBands.length)
			throw new AFPDataException(String.format("Illegal band number %s", bandNumber));
		// Converts the 1-based band number to the array index; e.g. band 1 of 3 goes to index 0.
		int bandIndex = bandNumber - 1;
		mBandData[bandIndex].addChunk(bandData);
	}

	/**
	 * Adds transparency mask data. If there is a transparency mask, the transparency
	 * mask data must be added before calling {@link #paint()}.
	 * 
	 * @param data The data to add.
	 * @throws IOException
	 */
	public void addTransparencyMaskData(byte[] data) throws IOException {
		if (mTransparencyMaskParameters == null)
			throw new AFPDataException("Cannot set transparency mask data.");
		mTransparencyMaskData.addChunk(data);
	}

	/**
	 * Decompresses, composes and paints the complete image to the AFP box painter.
	 * 
	 * @throws AFPException
	 * @throws IOException
	 * 
	 */
	public void paint() throws IOException {
		// The mask is decompressed first because the banded BYPASS path copies the mask while it
		// builds the image.
		decompressTransparencyMaskData();
		decompressImageData();
		// Width and height are checked only after decompression; the solid fill branch below also
		// needs them.
		validateSize();
		if (mParameters.mCompressionAlgorithm == IOCACompressionAlgorithm.SOLID_FILL_RECTANGLE) {
			paintSolidRectangle();
		} else {
			paintBufferedImage();
		}
	}

	private void paintSolidRectangle() throws IOException {
		Rectangle rect = new Rectangle(mParameters.mOffsetX, mParameters.mOffsetY, mParameters.mWidth,
				mParameters.mHeight);
		// The rectangle sits at the image offset, and the parameter color is converted to AWT
		// through the color manager.
		mPainter.fill(rect, mParameters.mColor.toAWTColor(mColorManager));
	}

	private void decompressImageData() throws AFPException {
		mImageDataDecompressor = BandDecompressors.newBandDecompressor(mParameters.mCompressionAlgorithm);
		// A BYPASS decompressor yields a finished BufferedImage, while a STANDARD one returns raw
		// decompressed bits that replace the stored chunks in place.
		switch (mImageDataDecompressor.getType()) {
		case BYPASS:
			if (mParameters.mBitCountsForBands == null) {
				mBufferedImage = mImageDataDecompressor.bypass(mParameters, mData);
			} else {
				decompressBandedImageBypass();
			}
			break;
		case STANDARD:
			if (mParameters.mBitCountsForBands == null) {
				// A non-banded image takes its bits per pixel from the IDE size and uses 1 when
				// that is absent, i.e. a bilevel image.
				int bitCount = mParameters.mIDESize != null ? mParameters.mIDESize : 1;
				mData = mImageDataDecompressor.decompress(mParameters, mData, bitCount);
			} else {
				for (int i = 0; i < mParameters.mBitCountsForBands.length; i++) {
					byte bitCount = mParameters.mBitCountsForBands[i];
					// Each band is decompressed with its own bit count from the band list.
					mBandData[i] = mImageDataDecompressor.decompress(mParameters, mBandData[i], bitCount);
				}
			}
			break;
		default:
			throw new IllegalStateException("Corrupted code.");
		}
	}

	private void decompressBandedImageBypass() throws AFPException {
		boolean hasAlpha = mTransparencyMaskParameters != null;
		// A CMYK image whose first three bands have 0 bits and that has no mask is handled by
		// bypassing only the fourth (K) band as the whole image.
		if (!hasAlpha && mParameters.mColorSpace == AFPColorSpace.CMYK && mParameters.mBitCountsForBands.length == 4
				&& mParameters.mBitCountsForBands[0] == 0 && mParameters.mBitCountsForBands[1] == 0
				&& mParameters.mBitCountsForBands[2] == 0) {
			mBufferedImage = mImageDataDecompressor.bypass(mParameters, mBandData[3]);
			return;
		}

		mColorModel = IOCAColorModels.newColorModel(mColorManager, mParameters.mIDESize, mParameters.mColorSpace,
				mParameters.mBitsInComponents, hasAlpha, mParameters.mColor, mBackgroundColorHint);
		// One byte band per image band, plus one more for the mask when there is one; e.g. three
		// bands with a mask give four banks.
		mSampleModel = new BandedSampleModel(DataBuffer.TYPE_BYTE, mParameters.mWidth, mParameters.mHeight,
				mParameters.mBitCountsForBands.length + (hasAlpha ? 1 : 0));
		DataBuffer dataBuffer = mSampleModel.createDataBuffer();
		for (int i = 0; i < mParameters.mBitCountsForBands.length; i++) {
			BufferedImage image = mImageDataDecompressor.bypass(mParameters, mBandData[i]);
			DataBuffer buffer = image.getRaster().getDataBuffer();
			// Copies every element of bank 0 of the bypassed band image into bank i of the shared
			// buffer.
			for (int j = 0; j < buffer.getSize(); j++) {
				dataBuffer.setElem(i, j, buffer.getElem(j));
			}
		}
		copyTransparencyMaskBanded(dataBuffer);
		WritableRaster raster = Raster.createWritableRaster(mSampleModel, dataBuffer, new Point(0, 0));
		mBufferedImage = new BufferedImage(mColorModel, raster, false, null);
	}

	private void copyTransparencyMaskBanded(DataBuffer dataBuffer) throws AFPDataException {
		if (mTransparencyMaskParameters == null)
			return;

		// Mask scanlines are padded to whole bytes; e.g. width 10 gives 16 bits per row.
		int transparencyMaskScanlineBits = (mParameters.mWidth + 7) & ~7;
		int resultScanlineBytes = mParameters.mWidth;
		// Checks that the 1-bit mask holds height rows of the padded width before any bit is read.
		checkDataIsValid(mTransparencyMaskData, 0, 1, 1, transparencyMaskScanlineBits);
		for (int y = 0; y < mParameters.mHeight; ++y) {
			int srcScanlineOffsetBits = y * transparencyMaskScanlineBits;
			int dstScanlineOffsetBytes = y * resultScanlineBytes;
			for (int x = 0; x < mParameters.mWidth; ++x) {
				int srcValue = (int) mTransparencyMaskData.getBits(srcScanlineOffsetBits + x, 1);
				// Expands each mask bit to a full byte: 1 becomes 255 (opaque), 0 becomes 0.
				int dstValue = srcValue != 0 ? 256 - 1 : 0;
				// The mask goes into the extra bank whose index equals the band count, one byte
				// per pixel.
				dataBuffer.setElem(mParameters.mBitCountsForBands.length, dstScanlineOffsetBytes + x, dstValue);
			}
		}
	}

	private void decompressTransparencyMaskData() throws AFPException, AFPDataException {
		if (mTransparencyMaskParameters == null)
			return;
		BandDecompressor transparencyMaskDecompressor = BandDecompressors
				.newBandDecompressor(mTransparencyMaskParameters.mCompressionAlgorithm);
		// Only STANDARD decompressors are accepted, because the mask must be raw bits read one bit
		// per pixel.
		if (transparencyMaskDecompressor.getType() != BandDecompressorType.STANDARD) {
			throw new AFPDataException(String.format("Compression algorithm %s is not supported in transparency masks.",
					mTransparencyMaskParameters.mCompressionAlgorithm));
		}
		// Decompressed as a 1-bit image; the result replaces the compressed chunks.
		mTransparencyMaskData = transparencyMaskDecompressor.decompress(mTransparencyMaskParameters,
				mTransparencyMaskData, 1);
	}

	private void paintBufferedImage() throws IOException {
		// The image is drawn with its top-left corner moved to the offset from the parameters.
		AffineTransform transform = AffineTransform.getTranslateInstance(mParameters.mOffsetX, mParameters.mOffsetY);
		if (mImageDataDecompressor.getType() == BandDecompressorType.STANDARD) {
			makeBufferedImageFromData();
		}
		mPainter.drawImage(mBufferedImage, transform);
	}

	private void makeBufferedImageFromData() throws AFPException {
		boolean hasAlpha = mTransparencyMaskParameters != null;
		mColorModel = IOCAColorModels.newColorModel(mColorManager, mParameters.mIDESize, mParameters.mColorSpace,
				mParameters.mBitsInComponents, hasAlpha, mParameters.mColor, mBackgroundColorHint);
		// The sample model comes from the color model, so its layout decides how makeDataBuffer
		// must pack the pixels.
		mSampleModel = mColorModel.createCompatibleSampleModel(mParameters.mWidth, mParameters.mHeight);
		try {
			DataBufferByte dataBuffer = makeDataBuffer();
			WritableRaster raster = Raster.createWritableRaster(mSampleModel, dataBuffer, new Point(0, 0));
			mBufferedImage = new BufferedImage(mColorModel, raster, false, null);
		} catch (RasterFormatException e) {
			throw new AFPDataException("Invalid image data.", e);
		}
	}

	private DataBufferByte makeDataBuffer() throws AFPException {
		if (mParameters.mBitCountsForBands == null) {
			if (mTransparencyMaskParameters == null)
				return makeDataBufferNonBandedWithoutAlpha();
			return makeDataBufferNonBandedWithAlpha();
		}
		return makeDataBufferBanded();
	}

	private DataBufferByte makeDataBufferNonBandedWithoutAlpha() {
		// Joins all chunks into one array, in the order they were added.
		byte[] data = ByteArrayUtil.concat(mData.getChunks().toArray(new byte[0][0]));
		return new DataBufferByte(data, data.length);
	}

	private DataBufferByte makeDataBufferNonBandedWithAlpha() throws AFPException {
		int colorBits = getNumColorBits();
		int alphaBits = getNumAlphaBits();
		// Each output pixel is rounded up to whole bytes; e.g. 24 color bits plus 8 alpha bits
		// give 32, and 1 color bit plus 1 alpha bit give 8.
		int resultBits = (colorBits + alphaBits + 7) & ~7;
		// Source scanlines are byte-padded; e.g. 1-bit color at width 10 gives 16 bits per row.
		int colorScanlineBits = (colorBits * mParameters.mWidth + 7) & ~7;
		int transparencyMaskScanlineBits = (mParameters.mWidth + 7) & ~7;
		int resultScanlineBits = (resultBits * mParameters.mWidth + 7) & ~7;

		byte[] result = new byte[mParameters.mHeight * (resultScanlineBits >>> 3)];
		// Color bits sit right after any padding at the start of each pixel: offset resultBits -
		// (colorBits + alphaBits), e.g. 0 for 24+8 bits.
		copyBandData(mData, 0, colorBits, colorBits, colorScanlineBits, result, resultBits - (colorBits + alphaBits),
				colorBits, resultBits, resultScanlineBits);
		// Alpha fills the last alphaBits of each pixel, and the 1-bit mask is scaled up; e.g. a
		// set bit becomes 1 * 255 / 1 = 255 for 8 alpha bits.
		copyBandData(mTransparencyMaskData, 0, 1, 1, transparencyMaskScanlineBits, result, resultBits - alphaBits,
				alphaBits, resultBits, resultScanlineBits);

		return new DataBufferByte(result, result.length);
	}

	/**
	 * Interleaves the separate band planes into one pixel-packed buffer. Each band takes the next
	 * dstBits of every pixel, and the mask takes the last bits. E.g. three 8-bit bands with an
	 * 8-bit alpha give band offsets 0, 8 and 16, with alpha at 24 of 32.
	 */
	private DataBufferByte makeDataBufferBanded() throws AFPException {
		int colorBits = getNumColorBits();
		int alphaBits = getNumAlphaBits();
		int resultBits = getResultBits();
		int transparencyMaskScanlineBits = (mParameters.mWidth + 7) & ~7;
		int resultScanlineBits = (resultBits * mParameters.mWidth + 7) & ~7;

		byte[] result = new byte[mParameters.mHeight * (resultScanlineBits >>> 3)];
		// Any padding is placed before the first band, so the last band or the alpha ends exactly
		// at the pixel boundary.
		int resultBandOffset = resultBits - (colorBits + alphaBits);
		for (int bandIndex = 0; bandIndex < mParameters.mBitCountsForBands.length; ++bandIndex) {
			int srcBits = mParameters.mBitCountsForBands[bandIndex];
			int srcScanlineBits = (srcBits * mParameters.mWidth + 7) & ~7;
			// The destination width follows the color model, so a band can be scaled, e.g. to 1
			// bit for a binary or threshold model.
			int dstBits = getResultBitsForBand(bandIndex);
			copyBandData(mBandData[bandIndex], 0, srcBits, srcBits, srcScanlineBits, result, resultBandOffset,
					dstBits, resultBits, resultScanlineBits);
			resultBandOffset += dstBits;
		}
		if (alphaBits > 0) {
			copyBandData(mTransparencyMaskData, 0, 1, 1, transparencyMaskScanlineBits, result, resultBandOffset,
					alphaBits, resultBits, resultScanlineBits);
			resultBandOffset += alphaBits;
		}

		return new DataBufferByte(result, result.length);
	}

	/**
	 * Pixel width of the output as the sum of the sample model's sample sizes; e.g. four 8-bit
	 * samples give 32.
	 */
	private int getResultBits() {
		int[] sampleSizes = mSampleModel.getSampleSize();
		int resultBits = 0;
		for (int sampleSize : sampleSizes) {
			resultBits += sampleSize;
		}
		return resultBits;
	}

	private int getResultBitsForBand(int bandIndex) {
		// Binary and threshold models store each band as a single bit.
		if (mColorModel instanceof BinaryColorModel || mColorModel instanceof ThresholdColorModel) {
			return 1;
		}
		if (mColorModel instanceof GeneralOpaqueIndexColorModel) {
			// Indexed models store the whole pixel index in one band.
			return mColorModel.getPixelSize();
		}
		if (mColorModel instanceof ComponentColorModel) {
			return mColorModel.getComponentSize(bandIndex);
		}
		throw new IllegalStateException(String.format("Corrupted code: Unsupported color model: %s", mColorModel));
	}

	private void copyBandData(ChunkedByteArray src, long srcOffsetBits, int srcBits, int srcPixelBits,
			long srcScanlineBits, byte[] dst, long dstOffsetBits, int dstBits, int dstPixelBits, long dstScanlineBits)
			throws AFPException {
		checkDataIsValid(src, srcOffsetBits, srcBits, srcPixelBits, srcScanlineBits);
		// The byte path runs only when every offset, size and stride is byte-aligned and source
		// and target sizes match, so no scaling is needed; otherwise bits are scaled and packed
		// one at a time.
		if (srcOffsetBits % 8 == 0 && srcBits == dstBits && srcBits % 8 == 0 && srcPixelBits % 8 == 0
				&& srcScanlineBits % 8 == 0 && dstOffsetBits % 8 == 0 && dstPixelBits % 8 == 0
				&& dstScanlineBits % 8 == 0) {
			copyBandDataBytes(src, srcOffsetBits / 8, srcPixelBits / 8, srcScanlineBits / 8, dst,
					(int) (dstOffsetBits / 8), dstPixelBits / 8, (int) (dstScanlineBits / 8), srcBits / 8);
		} else {
			copyBandDataBits(src, srcOffsetBits, srcBits, srcPixelBits, srcScanlineBits, dst, dstOffsetBits, dstBits,
					dstPixelBits, dstScanlineBits);
		}
	}

	private void copyBandDataBits(ChunkedByteArray src, long srcOffsetBits, int srcBits, int srcPixelBits,
			long srcScanlineBits, byte[] dst, long dstOffsetBits, int dstBits, int dstPixelBits, long dstScanlineBits)
			throws AFPDataException {
		// Source values are rescaled linearly to the target range; e.g. a 4-bit value 8 becomes 8
		// * 255 / 15 = 136 at 8 bits, and 15 becomes 255.
		int srcMaxValue = (1 << srcBits) - 1;
		int dstMaxValue = (1 << dstBits) - 1;
		for (int y = 0; y < mParameters.mHeight; ++y) {
			long srcScanlineOffsetBits = srcOffsetBits + y * srcScanlineBits;
			long dstScanlineOffsetBits = dstOffsetBits + y * dstScanlineBits;
			for (int x = 0; x < mParameters.mWidth; ++x) {
				long srcValue = src.getBits(srcScanlineOffsetBits + x * srcPixelBits, srcBits);
				long dstValue = srcValue * dstMaxValue / srcMaxValue;
				BitArrayUtil.setBits(dst, dstScanlineOffsetBits + x * dstPixelBits, dstBits, dstValue);
			}
		}
	}

	private void copyBandDataBytes(ChunkedByteArray src, long srcOffset, int srcPixelBytes, long srcScanlineBytes,
			byte[] dst, int dstOffset, int dstPixelBytes, int dstScanlineBytes, int elementSize) throws AFPException {
		for (int y = 0; y < mParameters.mHeight; ++y) {
			long srcScanlineOffset = srcOffset + y * srcScanlineBytes;
			int dstScanlineOffset = dstOffset + y * dstScanlineBytes;
			for (int x = 0; x < mParameters.mWidth; ++x) {
				long srcElementOffset = srcScanlineOffset + x * srcPixelBytes;
				int dstElementOffset = dstScanlineOffset + x * dstPixelBytes;
				for (int i = 0; i < elementSize; ++i) {
					// Copies the element byte by byte; elementSize is the band width in bytes,
					// e.g. 1 for an 8-bit band.
					int value = src.getByte(srcElementOffset + i);
					ByteArrayUtil.setByte(dst, dstElementOffset + i, value);
				}
			}
		}
	}

	private void checkDataIsValid(ChunkedByteArray src, long srcOffsetBits, int srcBits, int srcPixelBits,
			long srcScanlineBits) throws AFPDataException {
		// Bit position just past the last pixel read. E.g. width 10 and height 2 at 1 bit with
		// 16-bit rows give 16 + 9 + 1 = 26, which fits 4 bytes (32 bits).
		long endPositionBits = srcOffsetBits + (mParameters.mHeight - 1) * srcScanlineBits
				+ (mParameters.mWidth - 1) * srcPixelBits + srcBits;
		if (endPositionBits > src.length() * 8L) {
			throw new AFPDataException("Invalid data size.");
		}
	}

	private int getNumColorBits() {
		if (mColorModel instanceof BinaryColorModel) {
			return 1;
		}
		if (mColorModel instanceof GeneralOpaqueIndexColorModel) {
			return mColorModel.getPixelSize();
		}
		if (mColorModel instanceof ThresholdColorModel) {
			// A threshold model uses one bit per color component.
			return mColorModel.getNumColorComponents();
		}
		if (mColorModel instanceof ComponentColorModel) {
			if (mColorModel.hasAlpha()) {
				// In a component model the alpha component comes right after the color components,
				// so its index equals the color component count; its size is taken from the pixel
				// size.
				int alphaComponentIndex = mColorModel.getNumColorComponents();
				return mColorModel.getPixelSize() - getResultBitsForBand(alphaComponentIndex);
			}
			return mColorModel.getPixelSize();
		}
		throw new IllegalStateException(String.format("Corrupted code: Unsupported color model: %s", mColorModel));
	}

	private int getNumAlphaBits() {
		// Binary and indexed models never carry alpha here, so no alpha bits are reserved.
		if (mColorModel instanceof BinaryColorModel || mColorModel instanceof GeneralOpaqueIndexColorModel) {
			return 0;
		}
		if (mColorModel instanceof ThresholdColorModel) {
			return mColorModel.hasAlpha() ? 1 : 0;
		}
		if (mColorModel instanceof ComponentColorModel) {
			if (mColorModel.hasAlpha()) {
				int[] componentSize = mColorModel.getComponentSize();
				// For a component model with alpha, the alpha size is that of the last component.
				return componentSize[componentSize.length - 1];
			}
			return 0;
		}
		throw new IllegalStateException(String.format("Corrupted code: Unsupported color model: %s", mColorModel));
	}

	private void validateSize() throws AFPException {
		if (mParameters.mWidth == null)
			throw new AFPDataException("Missing width.");
		if (mParameters.mHeight == null)
			throw new AFPDataException("Missing height.");
		if (mTransparencyMaskParameters != null) {
			if (mTransparencyMaskParameters.mWidth == null)
				throw new AFPDataException("Missing transparency mask width.");
			if (mTransparencyMaskParameters.mHeight == null)
				throw new AFPDataException("Missing transparency mask height.");
			// The mask must be the image size scaled by the relative resolution; e.g. a 100 x 50
			// image at relative resolution 2 needs a 200 x 100 mask.
			if (mTransparencyMaskParameters.mWidth != mParameters.mWidth * mParameters.mRelativeResolution
					|| mTransparencyMaskParameters.mHeight != mParameters.mHeight * mParameters.mRelativeResolution)
				throw new AFPDataException("Transparency mask size mismatch.");
		}
	}
}
