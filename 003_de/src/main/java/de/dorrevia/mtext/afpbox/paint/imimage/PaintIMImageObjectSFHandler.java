/*
 * Paints an IM image object as its structured fields arrive. onLeafNode dispatches each field by
 * type ID. Output control and input descriptor may each appear once. Raster data chunks accumulate
 * in mChunkedData until a cell position or the final end flushes them. The first flush sets the
 * transform and clip once through IMImagePresentationSpace, so both descriptor and control must
 * precede it. Each flush decodes the 1-bit raster into a BufferedImage in the descriptor's color.
 * It is then drawn whole when no cell position is pending, or otherwise at the cell offset or
 * tiled over a fill area.
 */
package de.dorrevia.mtext.afpbox.paint.imimage;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.awt.BinaryColorModel;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.exceptions.AFPObjectException;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageCellPosition;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageInputDescriptor;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageOutputControl;
import de.dorrevia.mtext.afpbox.imimage.sf.IMImageRasterData;
import de.dorrevia.mtext.afpbox.internal.common.BitArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;
import de.dorrevia.mtext.afpbox.obj.AFPProcessor;
import de.dorrevia.mtext.afpbox.paint.AbstractPaintSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

import org.apache.xmlgraphics.java2d.paint.TexturePaintFiltered;

public final class PaintIMImageObjectSFHandler extends AbstractPaintSFHandler {
	private static final AffineTransform TRANSFORM_IDENTITY = new AffineTransform();
	
	private IMImageInputDescriptor mIMImageInputDescriptor = null;
	private IMImageOutputControl mIMImageOutputControl = null;
	/**
	 * Cell position waiting for its raster data; null selects the whole-image path in flushData.
	 */
	private IMImageCellPosition mIMImageCellPosition = null;
	
	/**
	 * Raster bytes received since the last flush; null means nothing is pending.
	 */
	private ChunkedByteArray mChunkedData = null;
	
	/**
	 * Set after the first flush so the transform and clip are applied only once per object.
	 */
	private boolean mIsInitialized = false;
	private AFPColorManager mColorManager = mContext.mColorManager;

	public PaintIMImageObjectSFHandler(final AFPBoxPainter painter, final AFPPaintContext paintContext) {
		super(painter, paintContext);
	}
	
	@Override
	protected void onBeginChild(final int typeID, final AFPProcessor processor) throws IOException {
		// IM Image does not define any nested SF
		throw new AFPObjectException("IM Image is not allowed to contain any nested object.");
	}
	
	@Override
	protected void onLeafNode(final int typeID, final AFPProcessor processor) throws IOException {
		// Structured field type IDs: output control, input descriptor, cell position, raster data
		if (typeID == 13870971) {
			handleIMImageOutputControl(processor);
		} else if (typeID == 13870715) {
			handleIMImageInputDescriptor(processor);
		} else if (typeID == 13872251) {
			handleIMImageCellPosition(processor);
		} else if (typeID == 13889147) {
			handleIMImageRasterData(processor);
		}
	}

	private void handleIMImageOutputControl(final AFPProcessor processor) throws IOException {
		if (mIMImageOutputControl != null) {
			throw new AFPDataException("Error parsing IM Image: More than one IM Image Output Control found.");
		}
		
		mIMImageOutputControl = new IMImageOutputControl(processor);
	}

	private void handleIMImageInputDescriptor(final AFPProcessor processor) throws IOException {
		if (mIMImageInputDescriptor != null) {
			throw new AFPDataException("Error parsing IM Image: More than one IM Image Input Descriptor found.");
		}
		
		mIMImageInputDescriptor = new IMImageInputDescriptor(processor);
	}
	
	private void handleIMImageCellPosition(final AFPProcessor processor) throws IOException {
		// Two cell positions with no raster data between them are rejected. A first cell position
		// passes, and flushData then returns at once because nothing is pending.
		if (mChunkedData == null && mIMImageCellPosition != null) {
			throw new AFPDataException("Error parsing IM Image: Expected Image Raster Data but Image Cell Position found.");
		}

		// New image data
		
		flushData();
		
		// Replaced only after the flush, so earlier data is painted with the previous cell
		// position or the simple path.
		mIMImageCellPosition = new IMImageCellPosition(processor);
	}

	private void handleIMImageRasterData(final AFPProcessor processor) throws IOException {
		if (mChunkedData == null) {
			mChunkedData = new ChunkedByteArray();
		}
		
		final IMImageRasterData imImageRasterData = new IMImageRasterData(processor);
		// Chunks are appended in arrival order and form one continuous bit stream.
		mChunkedData.addChunk(imImageRasterData.mIMData);
	}
	
	@Override
	protected void onFinalEnd(final int typeID, final AFPProcessor processor) throws IOException {
		try {
			if (mChunkedData == null) {
				throw new AFPDataException("Error parsing IM Image: Missing raster data.");
			}
			
			flushData();
		} finally {
			// Runs even when raster data is missing or the flush fails.
			super.onFinalEnd(typeID, processor);
		}
	}
	
	private void flushData() throws IOException {
		if (mChunkedData == null) {
			return;
		}
		
		ensureInitialized();

		if (mIMImageCellPosition == null) {
			doFlushDataSimple();
		} else {
			doFlushDataComplex();
		}
		
		// Cleared so the next raster data field starts a fresh buffer.
		mChunkedData = null;
	}

	private void doFlushDataSimple() throws IOException {
		final int width = mIMImageInputDescriptor.mSizeX;
		final int height = mIMImageInputDescriptor.mSizeY;
		
		final BufferedImage image = makeImage(mChunkedData, width, height, mIMImageInputDescriptor.mColor);
		
		// No image transformation modifiers:
		mPainter.drawImage(image, TRANSFORM_IDENTITY);
	}

	private void doFlushDataComplex() throws IOException {
		final int offsetX = mIMImageCellPosition.mOffsetX;
		final int offsetY = mIMImageCellPosition.mOffsetY;
		
		Integer cellSizeX = mIMImageCellPosition.mCellSizeX;
		if (cellSizeX == null) {
			cellSizeX = mIMImageInputDescriptor.mDefaultCellSizeX;
			if (cellSizeX == null) {
				throw new AFPDataException("Error parsing IM Image: Undefined cell size X.");
			}
		}
		
		Integer cellSizeY = mIMImageCellPosition.mCellSizeY;
		if (cellSizeY == null) {
			cellSizeY = mIMImageInputDescriptor.mDefaultCellSizeY;
			if (cellSizeY == null) {
				throw new AFPDataException("Error parsing IM Image: Undefined cell size Y.");
			}
		}
		
		// Fill size defaults to the cell size, which selects the plain translated draw below.
		final int fillSizeX = (mIMImageCellPosition.mFillSizeX != null) ? mIMImageCellPosition.mFillSizeX : cellSizeX;
		final int fillSizeY = (mIMImageCellPosition.mFillSizeY != null) ? mIMImageCellPosition.mFillSizeY : cellSizeY;
		
		final BufferedImage image = makeImage(mChunkedData, cellSizeX, cellSizeY, mIMImageInputDescriptor.mColor);
		if (cellSizeX == fillSizeX && cellSizeY == fillSizeY) {
			// 1:1 copy, only translated to the cell position
			mPainter.drawImage(image, AffineTransform.getTranslateInstance(offsetX, offsetY));
		} else {
			// Fill area is tiled with the cell image
			final Paint texturePaint = new TexturePaintFiltered(image, new Rectangle(offsetX, offsetY, cellSizeX,cellSizeY));
			
			final Rectangle fillBounds = new Rectangle(offsetX, offsetY, fillSizeX, fillSizeY);
			mPainter.fill(fillBounds, texturePaint);
		}
		
		// Cleared so a following cell position passes the check in handleIMImageCellPosition and
		// later data without one uses the simple path.
		mIMImageCellPosition = null;
	}
	
	private void ensureInitialized() throws IOException {
		if (mIsInitialized) {
			return;
		}
		
		if (mIMImageOutputControl == null) {
			throw new AFPDataException("Error parsing IM Image: Missing IM Image Output Control.");
		}
		
		if (mIMImageInputDescriptor == null) {
			throw new AFPDataException("Error parsing IM Image: Missing IM Image Input Descriptor.");
		}
		
		final IMImagePresentationSpace presentationSpace = new IMImagePresentationSpace();
		presentationSpace.mIMImageOutputControl = mIMImageOutputControl;
		presentationSpace.mIMImageInputDescriptor = mIMImageInputDescriptor;
		// The painter serves as transform handler, so later draws in this object use image pixel
		// coordinates.
		presentationSpace.applyTransform(mPainter, mContext.mReferenceDPI);
		
		mPainter.setClipRect(presentationSpace.getClipRect());
		
		mIsInitialized = true;
	}
	
	private BufferedImage makeImage(final ChunkedByteArray chunkedData, final int width, final int height, final AFPColor color) throws AFPException {
		// A null descriptor color falls back to AFPColor.DEVICE_DEFAULT_3.
		final Color awtColor = (color != null) ? color.toAWTColor(mColorManager) : AFPColor.DEVICE_DEFAULT_3.toAWTColor(mColorManager);
		
		if (width < 0 || height < 0) {
			throw new AFPDataException(String.format("Error parsing IM Image: Invalid image size %s x %s.", width, height));
		}
		
		// 1. Determine bit array size
		final long expectedDataLength = ((long)width * (long)height + 7L) / 8L;
		
		// 2. Check actual size
		if (chunkedData.length() < expectedDataLength) {
			throw new AFPDataException(String.format("Error parsing IM Image: Insufficient raster data, expected length: %s[bytes], actual length: %s[bytes].", expectedDataLength, chunkedData.length()));
		}
		
		// 3. Get expected number of bytes:
		final byte[] data = chunkedData.getBytes(0, (int)expectedDataLength);

		final DataBufferByte dataBuffer = makeDataBuffer(data, width, height);
		final ColorModel colorModel = new BinaryColorModel(awtColor);
		// The binary color model's sample model expects each row padded to whole bytes, which
		// makeDataBuffer provides.
		final SampleModel sampleModel = colorModel.createCompatibleSampleModel(width, height);
		final WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, new Point(0, 0));
		
		return new BufferedImage(colorModel, raster, false, null);
	}
	
	/**
	 * Repacks a continuous bit stream into rows padded to whole bytes. For width 10, each row
	 * copies one full byte, then 2 bits shifted left by 6 into the high end of a second byte. The
	 * source offset advances 10 bits per row, and the buffer holds 2 * height bytes.
	 */
	private DataBufferByte makeDataBuffer(final byte[] unpaddedData, final int width, final int height) {
	    // 1. Whole bytes only?
		final int numEndRowBits = width % 8;
	    if (numEndRowBits == 0) {
	    	// When width is a multiple of 8, the stream's rows already end on byte boundaries and
	    	// the array is used as is.
	    	return new DataBufferByte(unpaddedData, unpaddedData.length);
	    }

	    // 2. Create new buffer with correct number of bytes per row (8bit padding)
	    final int paddedLength = (width + 7) / 8 * height;
	    
		final DataBufferByte dataBuffer = new DataBufferByte(paddedLength);
		
		int srcBitOffset = 0;
		int dstOffset = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width / 8; x++) {
				final int bits = (int)BitArrayUtil.getBits(unpaddedData, srcBitOffset, 8);
				dataBuffer.setElem(dstOffset, bits);
				
				srcBitOffset += 8;
				dstOffset++;
			}
			
			// Last byte in each row may have padding bits
			int bits = (int)BitArrayUtil.getBits(unpaddedData, srcBitOffset, numEndRowBits);
			// Left-aligns the remaining bits so they stay the leftmost pixels in the padded byte.
			bits <<= 8 - numEndRowBits;
			dataBuffer.setElem(dstOffset, bits);			

			srcBitOffset += numEndRowBits;			
			dstOffset++;
		}
	    
	    return dataBuffer;
	}
}
