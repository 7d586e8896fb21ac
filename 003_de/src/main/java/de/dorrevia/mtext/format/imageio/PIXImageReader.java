/*
 * Decodes a single-image PIX stream with 1-bit or 8-bit pixels into a BufferedImage through the
 * javax.imageio ImageReader contract. readHeader parses the little-endian header once, stores
 * size, depth and compression in PIXMetadata, and builds the sample and color models that the
 * query methods and read depend on. read sizes a destination, decodes the pixel data that starts
 * at byte 60 into a buffer holding one bank per row, either stored raw or run-length encoded, and
 * then copies it into the destination raster. The copy is direct when the regions cover the whole
 * image, and otherwise goes through the 1-bit or 8-bit subsampling copy. The stream mark set by
 * readHeader is what lets decoding return to the start of the stream, and setInput and reset clear
 * the cached header state.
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
 * Class for reading .PIX files.
 * Support for 1 and 8 bit PIX files.
 * 
 */
public class PIXImageReader extends ImageReader {

    /**
     * Set by setInput and byte order forced to little-endian there; null until input is given or
     * after reset.
     */
    private ImageInputStream iis = null;

    /**
     * Once true, readHeader only repositions the stream to byte 60 instead of parsing again;
     * cleared by resetHeaderInfo.
     */
    private boolean gotHeader = false;

    private Rectangle destinationRegion; // The region of the destination image to be written

    private Rectangle sourceRegion; // The region of the source image to be read

    private PIXMetadata metadata;

    private boolean noTransform = true;

    /**
     * True only when the param supplies both source and destination bands; otherwise read builds
     * identity band lists of length numBands.
     */
    private boolean seleBand = false;

    private int scaleX; // 1 one out of every "scaleX" pixels is copied
    // to the output row.

    private int scaleY; // Line currentLine of the source data is written to line
    // (currentLine - sourceRegion.y) / scaleY of the destination.
    // currentLine - sourceRegion.y >= 0
    // currentLine - sourceRegion.y < sourceRegion.height
    // (currentLine - sourceRegion.y) % scaleY == 0
    // (currentLine - sourceRegion.y) / scaleY < destinationRegion.height

    private int bytesPerLine;

    /**
     * Holds one bank per image row, each bytesPerLine long, so setElem(bank, index, value)
     * addresses row and byte directly; untouched bytes stay zero.
     */
    private DataBuffer imageDecodedData;

    private SampleModel sampleModel;

    /**
     * Kept apart from sampleModel because read replaces sampleModel and colorModel with resized or
     * destination models, while getImageTypes must still report the header's models.
     */
    private SampleModel originalSampleModel;

    private ColorModel colorModel;

    private ColorModel originalColorModel;

    /**
     * Always one band, since both the gray and the indexed model carry a single sample per pixel.
     */
    private int numBands = 1;

    protected PIXImageReader(ImageReaderSpi originatingProvider) {
        super(originatingProvider);
    }

    @Override
    public int getHeight(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        return metadata.getHeight();
    }

    @Override
    public IIOMetadata getImageMetadata(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        return metadata;
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        // Uses the models captured by readHeader, reading the header first if needed.
        checkIndex(imageIndex);
        readHeader();
        return Collections.singletonList(new ImageTypeSpecifier(originalColorModel, originalSampleModel)).iterator();
    }

    @Override
    public int getNumImages(boolean allowSearch) throws IOException {
        // Reports exactly one image; it refuses to answer without input, or when a search is asked
        // for on a forward-only stream.
        if (iis == null) {
            throw new IllegalStateException("input is null");
        }
        if (seekForwardOnly && allowSearch) {
            throw new IllegalStateException("cannot search with forward only input");
        }
        return 1;
    }

    @Override
    public IIOMetadata getStreamMetadata() throws IOException {
        // No stream-level metadata exists; per-image data is served by getImageMetadata.
        return null;
    }

    @Override
    public int getWidth(int imageIndex) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        return metadata.getWidth();
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        checkIndex(imageIndex);
        readHeader();
        clearAbortRequest();
        processImageStarted(imageIndex);
        if (param == null) {
            param = getDefaultReadParam();
        }

        // computeRegions fills these two rectangles in place with the source area and its clipped
        // destination area, which is why they are created empty first.
        sourceRegion = new Rectangle(0, 0, 0, 0);
        destinationRegion = new Rectangle(0, 0, 0, 0);
        computeRegions(param, metadata.getWidth(), metadata.getHeight(), param.getDestination(), sourceRegion,
                destinationRegion);
        scaleX = param.getSourceXSubsampling();
        scaleY = param.getSourceYSubsampling();

        int[] sourceBands = param.getSourceBands();
        int[] destBands = param.getDestinationBands();
        seleBand = ((sourceBands != null) && (destBands != null));
        // A direct row copy is only chosen when the destination region is exactly the full image,
        // e.g. 0,0,640,480 for a 640x480 file.
        noTransform = destinationRegion.equals(new Rectangle(0, 0, metadata.getWidth(), metadata.getHeight()));
        if (!seleBand) {
            sourceBands = new int[numBands];
            destBands = new int[numBands];
            for (int i = 0; i < numBands; i++) {
                sourceBands[i] = i;
                destBands[i] = i;
            }
        }
        BufferedImage destinationImage = param.getDestination();
        WritableRaster raster = null;
        if (destinationImage == null) {
            if (sampleModel != null && colorModel != null) {
                // The new model spans width + x by height + y so the raster also covers the
                // destination offset, and pixels written at destinationRegion.x and .y stay in
                // bounds.
                sampleModel = sampleModel.createCompatibleSampleModel(destinationRegion.width + destinationRegion.x,
                        destinationRegion.height + destinationRegion.y);
            }
            if (seleBand) {
                sampleModel = sampleModel.createSubsetSampleModel(sourceBands);
            }

            raster = Raster.createWritableRaster(sampleModel, new Point(0, 0));
            destinationImage = new BufferedImage(colorModel, raster, false, null);
        } else {
            raster = destinationImage.getWritableTile(0, 0);
            sampleModel = destinationImage.getSampleModel();
            colorModel = destinationImage.getColorModel();
            // With a caller-supplied image, the direct copy also requires that its first tile has
            // exactly the destination region's bounds.
            noTransform &= destinationRegion.equals(raster.getBounds());
        }

        // Constructor arguments are bank size then bank count, giving height rows of bytesPerLine
        // bytes each.
        imageDecodedData = new DataBufferByte(bytesPerLine, metadata.getHeight());
        decodeImageData();

        byte[] bdata = null;
        // Both models built by readHeader use byte data, so this array is the raster's backing
        // store that readImage writes into.
        if (sampleModel.getDataType() == DataBuffer.TYPE_BYTE) {
            bdata = ((DataBufferByte) raster.getDataBuffer()).getData();
        }
        readImage(bdata);
        if (abortRequested()) {
            processReadAborted();
        } else {
            processImageComplete();
        }
        return destinationImage;
    }

    private void decodeImageData() throws IOException {
        int linePosition = 0;
        int lineNumber = 0;
        // Returns to the mark readHeader set at the stream start, then marks again because reset
        // consumes that mark, so later reads can come back here too.
        iis.reset();
        iis.mark();
        // Pixel data begins after the fixed 60-byte header.
        iis.skipBytes(60);
        // A stream that ends early stops decoding through the EOFException handler, leaving the
        // remaining rows as zero bytes.
        try {
            // Any compression value other than this one is read as raw bytes, row by row, until
            // height rows are filled.
            if (metadata.getCompression() != 0x4342) {
                do {
                    byte value = iis.readByte();
                    if (metadata.getBitsPerPixel() == 1) {
                        // 1-bit data is inverted so that a set bit in the file becomes index 0,
                        // which the color model built in readHeader maps to black.
                        value ^= 0xFFFFFFFF;
                    }
                    imageDecodedData.setElem(lineNumber, linePosition++, value);
                    if (linePosition == bytesPerLine) {
                        lineNumber++;
                        linePosition = 0;
                    }
                } while (lineNumber < metadata.getHeight());
            } else {
                do {
                    // The count byte is read before the line-wrap check, so a count read when a
                    // row is already full applies to the next row.
                    int value = iis.readUnsignedByte(); // Reads the run count
                    byte nextValue = 0;
                    if (linePosition >= bytesPerLine) {
                        linePosition = 0;
                        lineNumber++;
                        processImageProgress(100.0f * lineNumber / metadata.getHeight());
                        if (lineNumber >= metadata.getHeight()) {
                            break;
                        }
                    }
                    // Counts above 0x7F mean a literal run of value - 0x7F bytes, e.g. 0x82 gives
                    // three bytes; otherwise one byte is repeated value times, e.g. 0x05 then 0xAA
                    // gives five 0xAA. Either run must fit in the rest of the row.
                    int runLength = value > 0x7F ? value - 0x7F : value;
                    if (runLength > bytesPerLine - linePosition) {
                        throw new IIOException("Run length exceeds line width in line " + lineNumber);
                    }
                    if (value > 0x7F) {
                        value -= 0x7F;
                        for (int j = 0; j < value; j++) { // Writes data if the
                            // count is not just a
                            // repetition
                            nextValue = iis.readByte();
                            imageDecodedData.setElem(lineNumber, linePosition++,
                                    (byte) (metadata.getBitsPerPixel() == 1 ? ~nextValue : nextValue));
                        }

                    } else {
                        // A repeat run with count zero still consumes its data byte but writes
                        // nothing.
                        nextValue = iis.readByte();
                        if (metadata.getBitsPerPixel() == 1) {
                            nextValue ^= 0xFFFFFFFF;
                        }
                        for (int j = 0; j < value; j++) {// Writes the
                            // repititions of the
                            // value
                            imageDecodedData.setElem(lineNumber, linePosition++, nextValue);
                        }
                    }
                } while (lineNumber < metadata.getHeight());
            }
        } catch (EOFException e) {
        }
    }

    private void readImage(byte[] data) throws IOException {
        // Copies every decoded row straight into the destination array at offsets of bytesPerLine
        // per row; regions and subsampling are not consulted on this path.
        if (noTransform) {
            int offset = 0;
            int height = metadata.getHeight();
            for (int line = 0; line < height; line++) {
                System.arraycopy(((DataBufferByte) imageDecodedData).getData(line), 0, data, offset, bytesPerLine);
                offset += bytesPerLine;
                processImageProgress(100.0f * line / height);
            }
            return;
        }
        if (metadata.getBitsPerPixel() == 1) {
            read1Bit(data);
        } else {
            read8Bit(data);
        }
    }

    private void read1Bit(byte[] data) throws IOException {
        byte[] scanline = new byte[bytesPerLine];
        // Destination rows of the packed 1-bit model are lineStride bytes apart, and pixels are
        // packed eight per byte.
        int lineStride = ((MultiPixelPackedSampleModel) sampleModel).getScanlineStride();
        int[] srcOff = new int[destinationRegion.width];
        int[] destOff = new int[destinationRegion.width];
        int[] srcPos = new int[destinationRegion.width];
        int[] destPos = new int[destinationRegion.width];
        // Precalculate all needed source and destination byte indices
        for (int i = destinationRegion.x, j = 0, x = sourceRegion.x; i < destinationRegion.x + destinationRegion.width; i++, j++, x += scaleX) {
            // Bits are taken most significant first: source x = 10 lies in byte 1 at shift 7 - 2 =
            // 5; destination columns use the same rule.
            srcPos[j] = x >> 3;
            srcOff[j] = 7 - (x & 7);
            destPos[j] = i >> 3;
            destOff[j] = 7 - (i & 7);
        }

        for (int line = 0, k = destinationRegion.y * lineStride; line < sourceRegion.height; line++) {
            scanline = ((DataBufferByte) imageDecodedData).getData(line + sourceRegion.y);
            // Only source rows whose offset from sourceRegion.y is a multiple of scaleY produce a
            // destination row; the others only report progress.
            if (line % scaleY != 0) {
                processImageProgress(100.0f * line / sourceRegion.height); // Controls
                // the
                // progress

                continue;
            }
            // Copy the pixels
            for (int i = 0; i < destinationRegion.width; i++) {
                // The bit is ORed into place, which relies on the destination bytes starting at
                // zero.
                int v = (scanline[srcPos[i]] >> srcOff[i]) & 0x1;
                data[k + destPos[i]] |= (v << destOff[i]);
            }
            k += lineStride;
            processImageProgress(100.0f * line / sourceRegion.height); // Controls
            // the
            // progress
        }

    }

    private void read8Bit(byte[] bdata) throws IOException {
        byte[] buf = new byte[bytesPerLine];
        int lineStride = ((ComponentSampleModel) sampleModel).getScanlineStride();
        // Start offset of the destination region in the one-byte-per-pixel buffer, i.e. y rows of
        // lineStride plus x bytes.
        int k = destinationRegion.y * lineStride;
        k += destinationRegion.x;
        // Each destination row takes source row y, stepping by scaleY, and each destination column
        // takes source byte m, stepping by scaleX.
        for (int j = 0, y = sourceRegion.y; j < destinationRegion.height; j++, y += scaleY) {
            buf = ((DataBufferByte) imageDecodedData).getData(y);
            for (int i = 0, m = sourceRegion.x; i < destinationRegion.width; i++, m += scaleX) {
                bdata[k + i] = buf[m];
            }
            k += lineStride;
            processImageProgress(100.0f * j / destinationRegion.height); // Controls
            // the
            // progress
            // indicator
        }
    }

    @Override
    public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata) {
        super.setInput(input, seekForwardOnly, ignoreMetadata);
        resetHeaderInfo();
        // The input must be an ImageInputStream; cached header data is dropped first so a new
        // stream is parsed afresh.
        this.iis = (ImageInputStream) input;
        if (iis != null) {
            iis.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        }
    }

    private void readHeader() throws IOException {
        if (gotHeader) {
            // Leaves the stream at the pixel data even on repeat calls.
            iis.seek(60L);
            return;
        }
        if (iis == null) {
            throw new IllegalStateException("Input source not set!");
        }
        metadata = new PIXMetadata();
        // This mark is the position decodeImageData resets to before skipping the 60-byte header.
        iis.mark();
        iis.skipBytes(10);
        // Header layout as read: 10 bytes skipped, depth as a short, 2 bytes skipped, width and
        // height as ints, then resolution and compression as shorts.
        metadata.setBitsPerPixel(iis.readShort());
        iis.skipBytes(2);
        metadata.setWidth(iis.readInt());
        metadata.setHeight(iis.readInt());
        metadata.setResolution(iis.readShort());
        metadata.setCompression(iis.readShort());
        // Rounds the row up to whole bytes: 10 pixels at 1 bit give (10 + 7) / 8 = 2 bytes, and at
        // 8 bits give 80 / 8 = 10 bytes. The long arithmetic keeps the overflow check meaningful.
        long lineBytes = ((long) metadata.getWidth() * metadata.getBitsPerPixel() + 8 - metadata.getBitsPerPixel()) / 8;
        if (metadata.getWidth() <= 0 || metadata.getHeight() <= 0 || lineBytes <= 0
                || lineBytes * metadata.getHeight() > Integer.MAX_VALUE) {
            throw new IIOException("Invalid image dimensions: " + metadata.getWidth() + "x" + metadata.getHeight());
        }
        // The check above guarantees this cast fits and that the whole decoded image stays under
        // Integer.MAX_VALUE bytes.
        bytesPerLine = (int) lineBytes;
        if (metadata.getBitsPerPixel() == 8) {
            ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
            colorModel = new ComponentColorModel(cs, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            sampleModel = new ComponentSampleModel(DataBuffer.TYPE_BYTE, metadata.getWidth(), metadata.getHeight(), 1,
                    metadata.getWidth(), new int[1]);

        } else {
            // Interleaved RGB palette of two entries: entry 0 is black and entry 1 is white.
            byte[] bs = new byte[6];
            bs[3] = (byte) 255;
            bs[4] = (byte) 255;
            bs[5] = (byte) 255;

            // Any depth other than 8 gets this 1-bit, two-colour indexed model.
            colorModel = new IndexColorModel(1, 2, bs, 0, false);

            sampleModel = colorModel.createCompatibleSampleModel(metadata.getWidth(), metadata.getHeight());
        }
        // Saves the header's models before read can replace the working ones.
        originalSampleModel = sampleModel;
        originalColorModel = colorModel;
        gotHeader = true;
    }

    private void checkIndex(int imageIndex) {
        // Only index 0 is valid because the stream holds one image.
        if (imageIndex != 0) {
            throw new IndexOutOfBoundsException("only one image exists in the stream");
        }
    }

    private void resetHeaderInfo() {
        gotHeader = false;
        // Both working and saved models are cleared so no query can use models from a previous
        // input.
        originalSampleModel = sampleModel = null;
        originalColorModel = colorModel = null;
        bytesPerLine = 0;
    }

    @Override
    public void reset() {
        super.reset();
        // Drops the input as well as the header state, so setInput must be called again before any
        // read.
        iis = null;
        resetHeaderInfo();
    }
}
