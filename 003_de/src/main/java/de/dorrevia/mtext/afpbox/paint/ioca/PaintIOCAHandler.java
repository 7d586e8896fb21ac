/*
 * Turns IOCA parser callbacks into painting through an image painter. A state machine runs
 * OUTSIDE, IN_SEGMENT, IN_CONTENT, IN_TILE, IN_TILE_IN_TRANSPARENCY_MASK and rejects any order
 * that arrives in the wrong state. Parameter orders write into the parameter set of the current
 * level, and each level is built from the one above it: defaults, then content, then tile, then
 * mask. Data orders create an AFPBoxImagePainter on demand through needImagePainter, which hands
 * it the level's parameters once. Painting happens at endTile, or at endImageContent for untiled
 * content, and checkFinished must be called after parsing to catch an unclosed segment.
 */
package de.dorrevia.mtext.afpbox.paint.ioca;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.ioca.IOCAAlgorithmType;
import de.dorrevia.mtext.afpbox.ioca.IOCAApplicabilityArea;
import de.dorrevia.mtext.afpbox.ioca.IOCABitOrder;
import de.dorrevia.mtext.afpbox.ioca.IOCACompressionAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetCategory;
import de.dorrevia.mtext.afpbox.ioca.IOCAFunctionSetIdentifier;
import de.dorrevia.mtext.afpbox.ioca.IOCAHandler;
import de.dorrevia.mtext.afpbox.ioca.IOCAImageSubsamplingField;
import de.dorrevia.mtext.afpbox.ioca.IOCAObjectType;
import de.dorrevia.mtext.afpbox.ioca.IOCARecordingAlgorithm;
import de.dorrevia.mtext.afpbox.ioca.IOCATileTOCEntry;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.paint.painters.AFPBoxPainter;

import java.io.IOException;
import java.util.List;

/**
 * This IOCA handler implementation paints the object using an underlying
 * {@link AFPBoxPainter}.
 * 
 */
final class PaintIOCAHandler implements IOCAHandler {
    private final AFPBoxPainter mPainter;
    private final AFPColorManager mColorManager;
    /**
     * Optional background colour, possibly null. It is pushed to the image painter on every
     * needImagePainter call, so a hint set between tiles reaches the next painter.
     */
    private AFPGeneralColor mBackgroundColorHint;
    private HandlerState mState = HandlerState.OUTSIDE;
    /**
     * Painter for the current untiled content or tile. It is reset to null after each paint so the
     * next tile starts with a new painter.
     */
    private AFPBoxImagePainter mImagePainter = null;
    /**
     * Set by beginTile so that endImageContent does not paint a second time, because every tile is
     * already painted at its endTile.
     */
    private boolean mIsContentTiled;
    /**
     * The two flags ensure that parameters are handed to a painter only once per content, tile or
     * mask. They are cleared when a new level begins.
     */
    private boolean mIsImageParametersSent;
    private boolean mIsTransparencyMaskParametersSent;
    /**
     * Changed only OUTSIDE by the bilevel colour orders. It seeds every image content, so a colour
     * set before a segment applies to all later contents.
     */
    private IOCAImageParameters mDefaultParameters = new IOCAImageParameters();
    private IOCAImageParameters mContentParameters = null;
    private IOCAImageParameters mTileParameters = null;
    private IOCAImageParameters mTransparencyMaskParameters = null;

    public PaintIOCAHandler(AFPBoxPainter painter,
            AFPColorManager colorManager) throws IOException {
        mPainter = painter;
        mColorManager = colorManager;
    }

    public void setBackgroundColorHint(AFPGeneralColor backgroundColorHint)
            throws AFPException {
        mBackgroundColorHint = backgroundColorHint;
    }

    @Override
    public void beginSegment(byte[] name) throws IOException {
        // Segments cannot nest. The name is decoded with IBM_500 only to build the message.
        if (mState != HandlerState.OUTSIDE) {
            throw new AFPDataException(String.format(
                    "Order beginSegment('%s') not allowed here.", new String(
                            name, AFPCharsets.IBM_500)));
        }
        mState = HandlerState.IN_SEGMENT;
    }

    @Override
    public void endSegment() throws IOException {
        if (mState != HandlerState.IN_SEGMENT) {
            throw new AFPDataException("Order endSegment() not allowed here.");
        }
        mState = HandlerState.OUTSIDE;
    }

    @Override
    public void beginTile() throws IOException {
        if (mState != HandlerState.IN_CONTENT) {
            throw new AFPDataException("Order beginTile() not allowed here.");
        }
        mIsContentTiled = true;
        mState = HandlerState.IN_TILE;

        // A tile starts from the content-level parameters, so encoding, IDE size and similar
        // values set on the content apply unless the tile overrides them.
        mTileParameters = new IOCAImageParameters(mContentParameters);
        // Cleared so that the first data or endTile of this tile sends the tile parameters to a
        // new painter.
        mIsImageParametersSent = false;
        mIsTransparencyMaskParametersSent = false;
    }

    @Override
    public void endTile() throws IOException {
        if (mState != HandlerState.IN_TILE) {
            throw new AFPDataException("Order endTile() not allowed here.");
        }
        // needImagePainter also runs for a tile that had no data, so such a tile still gets a
        // painter with its parameters and is painted.
        needImagePainter().paint();
        mImagePainter = null;
        mState = HandlerState.IN_CONTENT;

        mTileParameters = null;
        // Clearing the mask parameters re-arms the once-per-tile check in beginTransparencyMask
        // for the next tile.
        mTransparencyMaskParameters = null;
    }

    @Override
    public void beginTransparencyMask() throws IOException {
        if (mState != HandlerState.IN_TILE) {
            throw new AFPDataException(
                    "Order beginTransparencyMask() not allowed here.");
        }
        // Non-null mask parameters mean a mask was already begun in this tile, because they are
        // cleared only at endTile.
        if (mTransparencyMaskParameters != null) {
            throw new AFPDataException(
                    "Order beginTransparencyMask() allowed only once per tile.");
        }
        mState = HandlerState.IN_TILE_IN_TRANSPARENCY_MASK;

        // The mask inherits the tile parameters and only then receives its own size and encoding
        // orders.
        mTransparencyMaskParameters = new IOCAImageParameters(mTileParameters);
        mIsTransparencyMaskParametersSent = false;
    }

    @Override
    public void endTransparencyMask() throws IOException {
        if (mState != HandlerState.IN_TILE_IN_TRANSPARENCY_MASK) {
            throw new AFPDataException(
                    "Order endTransparencyMask() not allowed here.");
        }
        // Called only for its side effect: a mask with no data still creates the painter and
        // passes it the mask parameters.
        needImagePainter();
        mState = HandlerState.IN_TILE;
    }

    @Override
    public void beginImageContent(IOCAObjectType objectType) throws IOException {
        if (mState != HandlerState.IN_SEGMENT) {
            throw new AFPDataException(
                    "Order beginContent() not allowed here.");
        }
        // Only image objects are accepted. Any other object type ends processing with an
        // exception.
        if (objectType != IOCAObjectType.IOCA_IMAGE_OBJECT) {
            throw new AFPDataException(String.format(
                    "Invalid IOCA object type: %s", objectType));
        }
        mState = HandlerState.IN_CONTENT;
        mIsContentTiled = false;
        mIsImageParametersSent = false;
        mIsTransparencyMaskParametersSent = false;

        // Every content restarts from the defaults, so tile or mask overrides from an earlier
        // content do not leak into it.
        mContentParameters = new IOCAImageParameters(mDefaultParameters);
    }

    @Override
    public void endImageContent() throws IOException {
        if (mState != HandlerState.IN_CONTENT) {
            throw new AFPDataException("Order endContent() not allowed here.");
        }
        // Untiled content is painted here. For tiled content each tile already painted and cleared
        // the painter.
        if (!mIsContentTiled) {
            needImagePainter().paint();
            mImagePainter = null;
        }
        mState = HandlerState.IN_SEGMENT;
        mContentParameters = null;
    }

    @Override
    public void imageSize(UnitBase unitBase, int resolutionX, int resolutionY,
            Integer width, Integer height) throws IOException {
        // Allowed in content or mask but not in a tile; a tile's size comes from tileSize instead.
        if (mState != HandlerState.IN_CONTENT
                && mState != HandlerState.IN_TILE_IN_TRANSPARENCY_MASK) {
            throw new AFPDataException(
                    "Order imageSizeParameter(...) not allowed here.");
        }
        IOCAImageParameters currentParameters = getCurrentParameters();
        currentParameters.mUnitBase = unitBase;
        currentParameters.mResolutionX = resolutionX;
        currentParameters.mResolutionY = resolutionY;
        currentParameters.mWidth = width;
        currentParameters.mHeight = height;
    }

    @Override
    public void imageEncoding(
            IOCACompressionAlgorithm compressionAlgorithm,
            IOCARecordingAlgorithm recordingAlgorithm, IOCABitOrder bitOrder)
            throws IOException {
        if (mState != HandlerState.IN_CONTENT && mState != HandlerState.IN_TILE
                && mState != HandlerState.IN_TILE_IN_TRANSPARENCY_MASK) {
            throw new AFPDataException(
                    "Order imageEncodingParameter(...) not allowed here.");
        }
        IOCAImageParameters currentParameters = getCurrentParameters();
        currentParameters.mCompressionAlgorithm = compressionAlgorithm;
        currentParameters.mRecordingAlgorithm = recordingAlgorithm;
        // A null bit order keeps the inherited value, while compression and recording are always
        // overwritten, even with null.
        if (bitOrder != null) {
            currentParameters.mBitOrder = bitOrder;
        }
    }

    @Override
    public void ideSize(int numberOfBits) throws IOException {
        if (mState != HandlerState.IN_CONTENT && mState != HandlerState.IN_TILE) {
            throw new AFPDataException(
                    "Order ideSizeParameter(...) not allowed here.");
        }
        IOCAImageParameters currentParameters = getCurrentParameters();
        currentParameters.mIDESize = numberOfBits;
    }

    /**
     * The LUT id is accepted and ignored.
     */
    @Override
    public void imageLUTID(int lutID) throws IOException {
    }

    @Override
    public void bandImage(int numBands, byte[] bitCountsForBands)
            throws IOException {
        if (mState != HandlerState.IN_CONTENT && mState != HandlerState.IN_TILE) {
            throw new AFPDataException(
                    "Order ideSizeParameter(...) not allowed here.");
        }
        IOCAImageParameters currentParameters = getCurrentParameters();
        currentParameters.mBitCountsForBands = bitCountsForBands;
    }

    @Override
    public void ideStructure(int flags, AFPColorSpace colorSpace,
            byte[] bitsInComponents) throws IOException {
        if (mState != HandlerState.IN_CONTENT && mState != HandlerState.IN_TILE) {
            throw new AFPDataException(
                    "Order ideStructureParameter(...) not allowed here.");
        }
        IOCAImageParameters currentParameters = getCurrentParameters();
        currentParameters.mIDEFlags = flags;
        currentParameters.mColorSpace = colorSpace;
        currentParameters.mBitsInComponents = bitsInComponents;
    }

    /**
     * External algorithm specifications are accepted and ignored.
     */
    @Override
    public void externalAlgorithmSpecification(IOCAAlgorithmType algorithmType,
            byte[] code) throws IOException {
    }

    @Override
    public void tilePosition(int offsetX, int offsetY) throws IOException {
        if (mState != HandlerState.IN_TILE) {
            throw new AFPDataException(
                    "Order tilePosition(...) not allowed here.");
        }
        // mTileParameters is non-null here because beginTile set it before entering IN_TILE.
        mTileParameters.mOffsetX = offsetX;
        mTileParameters.mOffsetY = offsetY;
    }

    @Override
    public void tileSize(int width, int height, Integer relativeResolution)
            throws IOException {
        if (mState != HandlerState.IN_TILE) {
            throw new AFPDataException("Order tileSize(...) not allowed here.");
        }
        mTileParameters.mWidth = width;
        mTileParameters.mHeight = height;
        // A missing relative resolution defaults to 1.
        mTileParameters.mRelativeResolution = relativeResolution != null ? relativeResolution
                .intValue() : 1;
    }

    @Override
    public void tileSetColor(AFPProcessColor color) throws IOException {
        if (mState != HandlerState.IN_TILE) {
            throw new AFPDataException(
                    "Order tileSetColor(...) not allowed here.");
        }
        mTileParameters.mColor = color;
    }

    @Override
    public void setBilevelImageColor(IOCAApplicabilityArea area, AFPColor color)
            throws IOException {
        // Only outside a segment, where the value goes into the defaults. FOREGROUND is the only
        // applicability area accepted.
        if (mState != HandlerState.OUTSIDE) {
            throw new AFPDataException(
                    "Order setBilevelImageColor(...) not allowed here.");
        }
        if (area != IOCAApplicabilityArea.FOREGROUND) {
            throw new AFPDataException(String.format(
                    "Invalid applicability area in setBilevelImageColor(...): %s", area));
        }
        mDefaultParameters.mColor = color;
    }

    @Override
    public void setExtendedBilevelImageColor(AFPProcessColor color)
            throws IOException {
        if (mState != HandlerState.OUTSIDE) {
            throw new AFPDataException(
                    "Order setBilevelImageColor(...) not allowed here.");
        }
        // Same effect as setBilevelImageColor with a FOREGROUND area, but it takes a process
        // colour and has no area to check.
        mDefaultParameters.mColor = color;
    }

    /**
     * Function set identification is accepted and ignored.
     */
    @Override
    public void functionSetIdentification(IOCAFunctionSetCategory category,
            IOCAFunctionSetIdentifier identifier) throws IOException {
    }

    @Override
    public void imageData(byte[] data) throws IOException {
        // Mask data goes to the painter's mask path. Content and tile data go to the image path,
        // and outside these states data is an error.
        if (mState == HandlerState.IN_TILE_IN_TRANSPARENCY_MASK) {
            AFPBoxImagePainter imagePainter = needImagePainter();
            imagePainter.addTransparencyMaskData(data);
        } else if (mState == HandlerState.IN_CONTENT
                || mState == HandlerState.IN_TILE) {
            AFPBoxImagePainter imagePainter = needImagePainter();
            imagePainter.addData(data);
        } else {
            throw new AFPDataException("Order imageData(...) not allowed here.");
        }
    }

    @Override
    public void bandImageData(int bandNumber, byte[] data) throws IOException {
        // Band data is not accepted inside a transparency mask, unlike plain image data.
        if (mState == HandlerState.IN_CONTENT || mState == HandlerState.IN_TILE) {
            AFPBoxImagePainter imagePainter = needImagePainter();
            imagePainter.addBandData(bandNumber, data);
        } else {
            throw new AFPDataException(
                    "Order bandImageData(...) not allowed here.");
        }
    }

    @Override
    public void includeTile(int tileResourceLocalID) throws IOException {
        throw new AFPAssortedException("Include tile not implemented yet.");
    }

    @Override
    public void tileTOC(List<IOCATileTOCEntry> tocEntries) throws IOException {
    }

    @Override
    public void imageSubsampling(List<IOCAImageSubsamplingField> fields)
            throws IOException {
        if (mState != HandlerState.IN_CONTENT && mState != HandlerState.IN_TILE) {
            throw new AFPDataException(
                    "Order ideSubsamplingParameter(...) not allowed here.");
        }
        IOCAImageParameters currentParameters = getCurrentParameters();
        // Only SamplingRatios fields are used and other field types are skipped. A second ratio
        // throws, but the first has already been stored in the current parameters by then.
        boolean samplingRatiosFound = false;
        for (final IOCAImageSubsamplingField field : fields) {
            if (field instanceof IOCAImageSubsamplingField.SamplingRatios) {
                if (!samplingRatiosFound) {
                    samplingRatiosFound = true;
                    currentParameters.mSubsamplingRatios = (IOCAImageSubsamplingField.SamplingRatios) field;
                } else {
                    throw new AFPDataException(
                            "Sampling ratios allowed only once in imageSubsamplingParameter(...)");
                }
            }
        }
    }

    /**
     * Creates the painter on first use and sends it the current level's parameters once. Parameter
     * orders that arrive after the first data of a level are stored but are not passed on again.
     * Any state other than content, tile or mask throws.
     */
    private AFPBoxImagePainter needImagePainter() throws AFPException {
        if (mImagePainter == null) {
            mImagePainter = new AFPBoxImagePainter(mPainter, mColorManager);
        }
        // Re-applied on every call, including on an existing painter.
        mImagePainter.setBackgroundColorHint(mBackgroundColorHint);
        if (mState == HandlerState.IN_TILE_IN_TRANSPARENCY_MASK) {
            if (!mIsTransparencyMaskParametersSent) {
                // Mask parameters use their own sent flag, so entering a mask after tile data has
                // flowed still delivers them.
                mImagePainter
                        .setTransparencyMaskParameters(mTransparencyMaskParameters);
                mIsTransparencyMaskParametersSent = true;
            }
        } else if (mState == HandlerState.IN_CONTENT
                || mState == HandlerState.IN_TILE) {
            if (!mIsImageParametersSent) {
                mImagePainter.setParameters(getCurrentParameters());
                mIsImageParametersSent = true;
            }
        } else {
            throw new IllegalStateException("Corrupted code.");
        }
        return mImagePainter;
    }

    /**
     * Maps the state to the parameter set being filled. OUTSIDE and IN_SEGMENT have no current set
     * and throw.
     */
    IOCAImageParameters getCurrentParameters() {
        switch (mState) {
        case IN_CONTENT:
            return mContentParameters;
        case IN_TILE:
            return mTileParameters;
        case IN_TILE_IN_TRANSPARENCY_MASK:
            return mTransparencyMaskParameters;
        default:
            throw new IllegalStateException("Corrupted code.");
        }
    }

    /**
     * Must run after the last data. Any state other than OUTSIDE means a segment was left open.
     */
    public void checkFinished() throws AFPException {
        if (mState != HandlerState.OUTSIDE) {
            throw new AFPDataException(
                    "Invalid IOCA data: missing endSegment().");
        }
    }

    /**
     * The states are listed in nesting order. Each begin order moves one level deeper and its end
     * order moves back.
     */
    private enum HandlerState {
        OUTSIDE, IN_SEGMENT, IN_CONTENT, IN_TILE, IN_TILE_IN_TRANSPARENCY_MASK
    }

}
