/*
 * Reads one grayscale or bilevel image for ImageIO from a stream whose first 60 bytes form a
 * little-endian header. Every public query and read call readHeader first. readHeader parses bit
 * depth, size, resolution and compression once and builds the matching color and sample models.
 * read then takes source and destination regions from the ImageReadParam and decodes the whole
 * pixel area into a per-row buffer with decodeImageData. It copies that buffer into the
 * destination raster either whole or with offset and subsampling through read1Bit or read8Bit.
 * setInput and reset clear the cached header state so that the next stream is parsed afresh.
 */
package de.dorrevia.mtext.format.imageio;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.ImageInputStream;

/**
 * An ImageIO reader for the pix format.
 * 
 *
 */
public class PIXImageReader extends ImageReader {

	/** The input stream. */
	private ImageInputStream iis = null;

	/** Whether we've read the header info yet. */
	private boolean gotHeader = false;
	
	/**
	 * Where decoded pixels land in the destination image; computeRegions fills it on each read.
	 */
	private Rectangle destinationRegion;

	/**
	 * Part of the stored image that is read, as clipped and adjusted by computeRegions.
	 */
	private Rectangle sourceRegion;

	/** Store the meta data. */	
	private PIXMetadata metadata;

	/**
	 * True when the destination region covers exactly the full image and, for a supplied
	 * destination, also its raster bounds; decoded rows are then copied whole instead of pixel by
	 * pixel.
	 */
	private boolean noTransform = true;

	/**
	 * Set only when the param gives both source and destination bands; a newly created sample
	 * model is then reduced to the requested bands.
	 */
	private boolean seleBand = false;

	/**
	 * Source column step from the param, 1 when not subsampling.
	 */
	private int scaleX;

	private int scaleY;	
	
	/**
	 * Bytes in one decoded row: the width for 8 bits per pixel, or the width rounded up to whole
	 * bytes for 1 bit, so a width of 10 gives 2.
	 */
	private int bytesPerLine;

	/**
	 * Holds one bank per image row, each bytesPerLine long, so getData(row) returns a single row.
	 */
	private DataBuffer imageDecodedData;

	private SampleModel sampleModel;

	/**
	 * Kept apart because read replaces sampleModel and colorModel with a resized copy or the
	 * destination's models; getImageTypes reports these header-built ones.
	 */
	private SampleModel originalSampleModel;

	private ColorModel colorModel;

	private ColorModel originalColorModel;
	
	/**
	 * Used to build identity band lists when no band selection is given; both supported depths
	 * have one band.
	 */
	private int numBands = 1;
	
	/**
	 * Constructs a PIX reader for the given provider.
	 */
	protected PIXImageReader(ImageReaderSpi originatingProvider) {
		super(originatingProvider);
	}	

	public int getHeight(int imageIndex) throws IOException {
		checkIndex(imageIndex);
		readHeader();
		
		return metadata.getHeight();
	}
	 
	public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
		checkIndex(imageIndex);
		readHeader();
		
		return metadata;
	}
	
	public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
		checkIndex(imageIndex);
		readHeader();
        return Collections.singletonList(
            new ImageTypeSpecifier(originalColorModel,
                                   originalSampleModel)).iterator();
    }	
	
	/**
	 * Reports one image without scanning, after the ImageReader contract checks for a missing
	 * input and for a search on a forward-only stream.
	 */
	public int getNumImages(boolean allowSearch) throws IOException {
		if (iis == null) {
			throw new IllegalStateException("input is null");
		}
		if (seekForwardOnly && allowSearch) {
			throw new IllegalStateException("cannot search with forward only input");
		}
		
		return 1;
	}	
	
	public IIOMetadata getStreamMetadata() throws IOException {
		return null;
	}
	
	public int getWidth(int imageIndex) throws IOException {
		checkIndex(imageIndex); 
		readHeader();
		
		return metadata.getWidth();
	}
	
	public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
		checkIndex(imageIndex);
		readHeader();
		clearAbortRequest(); 
		processImageStarted(imageIndex);
        
        if (param == null) {
            param = getDefaultReadParam();
        }
        
        // New rectangles are needed because computeRegions writes its results into the ones passed
        // in.
        sourceRegion = new Rectangle(0, 0, 0, 0);
        destinationRegion = new Rectangle(0, 0, 0, 0);

        computeRegions(param, 
                       metadata.getWidth(), 
                       metadata.getHeight(), 
                       param.getDestination(), 
                       sourceRegion, 
                       destinationRegion);
        
		scaleX = param.getSourceXSubsampling();
		scaleY = param.getSourceYSubsampling();
		
		int[] sourceBands = param.getSourceBands();
		int[] destBands = param.getDestinationBands();
		seleBand = (sourceBands != null && destBands != null);
		noTransform = destinationRegion.equals(new Rectangle(0, 0, metadata.getWidth(), metadata.getHeight()));
		
		if (!seleBand) {
			sourceBands = new int[numBands];
			destBands = new int[numBands];
			for (int i = 0; i < numBands; ++i) {
				sourceBands[i] = i;
				destBands[i] = i;
			}
		}
		
		BufferedImage destinationImage = param.getDestination();
		WritableRaster raster = null;
		if (destinationImage == null) {
			if (sampleModel != null && colorModel != null) {
				// A new image spans from the origin to the far corner of the destination region,
				// so pixels before the region offset stay zero.
				sampleModel = sampleModel.createCompatibleSampleModel(destinationRegion.width + destinationRegion.x, destinationRegion.height + destinationRegion.y);
			}
			
			if (seleBand) {
				sampleModel = sampleModel.createSubsetSampleModel(sourceBands);
			}
			
			raster = Raster.createWritableRaster(sampleModel, new Point(0,0));
			destinationImage = new BufferedImage(colorModel, raster, false, null);
		}
		
		else {
			raster = destinationImage.getWritableTile(0, 0);
			sampleModel = destinationImage.getSampleModel();
			colorModel = destinationImage.getColorModel();
			noTransform &= destinationRegion.equals(raster.getBounds());
		}
		
		// Sized from the header rather than the region because the whole image is decoded before
		// any cropping or subsampling.
		imageDecodedData = new DataBufferByte(bytesPerLine, metadata.getHeight());		
		
		decodeImageData();
		
		byte[] bdata = null;
		// A byte raster exposes its backing array, so the copy loops write straight into the
		// image; both header models use byte data.
		if (sampleModel.getDataType() == DataBuffer.TYPE_BYTE) {
			bdata = ((DataBufferByte)raster.getDataBuffer()).getData();
		}
			
		
		readImage(bdata);
		
		if (abortRequested()) {
			processReadAborted();
		}
		else {
			processImageComplete();
		}		
		
		return destinationImage;
	}

	private void decodeImageData() throws IOException {
		int linePosition = 0;
		int lineNumber = 0;
		
		// read pixel data, rle encoded if compressed
		iis.reset();
		iis.mark();
		iis.skipBytes(60);		
		
		try {
    		// Any compression value other than 0x4342 means raw rows stored one byte after
    		// another.
    		if (metadata.getCompression() != 0x4342) {
    			do {
    				byte value = iis.readByte();
    				
    				if (metadata.getBitsPerPixel() == 1) {
    					// Each byte of a 1-bit image is inverted, so a stored 0 bit becomes
    					// palette index 1, which is white.
    					value ^= 0xFFFFFFFF;
    				}
    				
    				storeDecoded(lineNumber, linePosition++, value);
    				if (linePosition == bytesPerLine) {
    					++lineNumber;
    					linePosition = 0;
    				}
    				
    			} while (lineNumber <= metadata.getHeight());
    		}
    		
    		else {
    			int value;
    
    			do {
    				value = iis.readUnsignedByte();
    				byte nextValue = 0;
    				
    				// The move to a new row is checked only before each control byte, so a run
    				// that passes the row end is cut off by storeDecoded rather than continued on
    				// the next row.
    				if (linePosition >= bytesPerLine) {
    					linePosition = 0;
    					++lineNumber;
    					processImageProgress(100.0f * lineNumber / metadata.getHeight());
    				}
    				
    				// A control byte above 0x7F starts a literal run of value - 0x7F bytes; for
    				// example, 0x82 copies the next 3 bytes and 0xFF copies 128.
    				if (value > 0x7F) {
    					value -= 0x7F;
    					
    					for (int j = 0; j < value; ++j) {
    						nextValue = iis.readByte();
    						storeDecoded(lineNumber, linePosition++, (byte)(metadata.getBitsPerPixel() == 1 ? ~nextValue : nextValue));
    					}
    				}
    				
    				else {
    					// Otherwise the control byte is a repeat count for the single byte that
    					// follows, so 0x05 0xAB stores five 0xAB; a count of 0 consumes that byte
    					// and stores nothing.
    					nextValue = iis.readByte();
    					if (metadata.getBitsPerPixel() == 1) {
    						nextValue ^= 0xFFFFFFFF;
    					}
    					
    					for (int j = 0; j < value; ++j) {
    						storeDecoded(lineNumber, linePosition++, nextValue);
    					}
    				}
    				
    			} while (lineNumber <= metadata.getHeight());
    		}
		}
		
		catch (EOFException e) {
		}
	}

	/**
	 * Drops any position outside the image, which absorbs overlong runs and the extra row read by
	 * the decode loops.
	 */
	private void storeDecoded(int line, int position, byte value) {
		if (line >= 0 && line < metadata.getHeight() && position >= 0 && position < bytesPerLine) {
			imageDecodedData.setElem(line, position, value);
		}
	}

	private void readImage(byte[] data) throws IOException {
		
		if (noTransform) {
			// The direct copy assumes destination rows are packed with a stride of bytesPerLine,
			// which holds for both models built in readHeader.
			int offset = 0;
			int height = metadata.getHeight();
			
			for (int line = 0; line < height; ++line) {
				System.arraycopy(((DataBufferByte)imageDecodedData).getData(line), 0, data, offset, bytesPerLine);
				offset += bytesPerLine;
				processImageProgress(100.0f * line / height);
			}
		}
		
		else {
			if (metadata.getBitsPerPixel() == 1) {
				read1Bit(data);
			}
			else {
				read8Bit(data);
			}
		}		
	}
	
	private void read1Bit(byte[] data) throws IOException {
		byte[] scanline = new byte[bytesPerLine];

		int lineStride = ((MultiPixelPackedSampleModel)sampleModel).getScanlineStride();
		int[] srcOff = new int[destinationRegion.width];
		int[] destOff = new int[destinationRegion.width];

		int[] srcPos = new int[destinationRegion.width];
		int[] destPos = new int[destinationRegion.width];
		
		// Precomputes, for each destination column, the source byte and its bit counted from the
		// most significant bit, stepping the source by scaleX; for example, source x 10 is byte 1
		// shifted by 5.
		for (int i = destinationRegion.x, j = 0,  x = sourceRegion.x; i < destinationRegion.x + destinationRegion.width; ++i, ++j, x += scaleX) {
			srcPos[j]  = x >> 3;
			srcOff[j] = 7 - (x & 0x07);
			destPos[j] = i >> 3;
			destOff[j] = 7 - (i & 0x07);
		}
		
		int k = destinationRegion.y * lineStride;
		// Walks every source row of the region but writes only rows whose distance from the region
		// start is a multiple of scaleY.
		for (int line = 0; line < sourceRegion.height; ++line) {
			scanline = ((DataBufferByte)imageDecodedData).getData(line + sourceRegion.y);
			if ((line % scaleY) == 0) {
				for (int i = 0; i < destinationRegion.width; ++i) {
					int v = (scanline[srcPos[i]] >> srcOff[i]) & 1;
					// Bits are ORed in, so destination bytes must start at zero for cleared pixels
					// to stay 0.
					data[k + destPos[i]] |= (v << destOff[i]);
				}
				k += lineStride;
			}
			
			processImageProgress(100.0f * line / sourceRegion.height);
		}
	}

	private void read8Bit(byte[] bdata) throws IOException {
		byte[] buf = new byte[bytesPerLine];

		int lineStride = ((ComponentSampleModel)sampleModel).getScanlineStride();
		
		int k = destinationRegion.y * lineStride;
		// k now indexes the destination array at the region's top-left pixel.
		k += destinationRegion.x;
		
		// Destination row j takes source row sourceRegion.y + j * scaleY, and column i takes
		// sourceRegion.x + i * scaleX; with scaleX 2 and an x of 4 that gives columns 4, 6 and 8.
		for (int j = 0, y = sourceRegion.y; j < destinationRegion.height; ++j, y += scaleY) {
			buf = ((DataBufferByte)imageDecodedData).getData(y);
			
			for (int i = 0, m = sourceRegion.x; i < destinationRegion.width; ++i, m += scaleX) {
				bdata[k + i] = buf[m];
			}
			k += lineStride;
			
			processImageProgress(100.0f * j / destinationRegion.height);
		}
	}

	@Override
	public void setInput(Object input, boolean seekForwardOnly,
			boolean ignoreMetadata) {
		
		super.setInput(input, seekForwardOnly, ignoreMetadata);
		resetHeaderInfo();
		// The cast fails for any input that is not an ImageInputStream; the header's multi-byte
		// fields are read little-endian.
		this.iis = (ImageInputStream)input;
		
		if (iis != null) {
			iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		}
	}

	private void readHeader() throws IOException {
		// On later calls the stream is moved past the 60-byte header and the models from the first
		// parse are reused.
		if (gotHeader) {
			iis.seek(60);
			return;
		}
		
		if (iis == null) {
			throw new IllegalStateException("Input source not set!");
		}

		metadata = new PIXMetadata();
		// Marks the header start so that decodeImageData can return here.
		iis.mark();
		
		// Field offsets are bits per pixel at 10, width and height as ints at 14 and 18,
		// resolution at 22 and compression at 24.
		iis.skipBytes(10); // magic id
		metadata.setBitsPerPixel(iis.readShort());
		iis.skipBytes(2); // escape
		
		metadata.setWidth(iis.readInt());
		metadata.setHeight(iis.readInt());
		metadata.setResolution(iis.readShort());
		metadata.setCompression(iis.readShort());
		
		int bitsPerPixel = metadata.getBitsPerPixel();
		int width = metadata.getWidth();
		int height = metadata.getHeight();
		if (bitsPerPixel != 1 && bitsPerPixel != 8) {
			throw new IIOException("Unsupported bits per pixel: " + bitsPerPixel);
		}
		if (width <= 0 || height <= 0) {
			throw new IIOException("Invalid image size: " + width + "x" + height);
		}
		// Rounds bits up to whole bytes, giving the width for 8 bits and (width + 7) / 8 for 1
		// bit; the checks keep the decoded buffer and the raster within int range.
		long lineBytes = ((long) width * bitsPerPixel + 8 - bitsPerPixel) / 8;
		if (lineBytes * height > Integer.MAX_VALUE || (long) width * height > Integer.MAX_VALUE) {
			throw new IIOException("Image too large: " + width + "x" + height);
		}
		
		bytesPerLine = (int) lineBytes;
		
		if (metadata.getBitsPerPixel() == 8) {
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			colorModel = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			sampleModel = new ComponentSampleModel(DataBuffer.TYPE_BYTE, metadata.getWidth(), metadata.getHeight(), 1, metadata.getWidth(), new int[]{0});
		}
		
		else {
			// Builds a two-entry palette from packed RGB triples, with index 0 black and index 1
			// white.
			colorModel = new IndexColorModel(1, 2, new byte[]{0, 0, 0, (byte)0xFF, (byte)0xFF, (byte)0xFF}, 0, false);
			sampleModel = colorModel.createCompatibleSampleModel(metadata.getWidth(), metadata.getHeight());
		}
		
		originalSampleModel = sampleModel;
		originalColorModel = colorModel;
		
		gotHeader = true;
	}	
	
	private void checkIndex(int imageIndex) {
		if (imageIndex != 0) {
			throw new IndexOutOfBoundsException("only one image exists in the stream");
		}
	}

	/**
	 * Clears what readHeader computed so that the next query parses the new stream's header.
	 */
	private void resetHeaderInfo() {
		gotHeader = false;
		originalSampleModel = null;
		sampleModel = null;
		originalColorModel = null;
		colorModel = null;
		bytesPerLine = 0;
				
	}

	@Override
	public void reset() {
		super.reset();
		iis = null;
		resetHeaderInfo();
	}	
}
