/*
 * Collects raster graphics settings (source and destination size, resolution, pixel encoding,
 * transparency, compression) and turns one raster into a painted image. Raster mode lasts while a
 * PCLRasterBuilder exists: startRaster creates it from the current settings, data commands feed
 * it, and endRaster builds the image, draws it through the painter and moves the cursor below it.
 * The inner PartialRawHandler is the command entry. processCommandRasterModeBehavior is called
 * first and may start raster mode, end it, or veto the command. pclCommand then parses parameters
 * and dispatches to the setters. init must run before any raster starts, because sizing and
 * placement read the position manager.
 */
package de.dorrevia.mtext.pclbox.paint.raster;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;
import de.dorrevia.mtext.pclbox.paint.color.PCLPaletteManager;
import de.dorrevia.mtext.pclbox.paint.context.PCLPaintContext;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLPatternManager;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLPositionManager;
import de.dorrevia.mtext.pclbox.paint.handlers.pcl.PCLRawHandlerPaintPCL;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * PCLRasterManager handles (sequences of) PCL raster commands.
 *
 * Commands usually received directly (no need to buffer anything) except: [Transfer/select first palette, transfer/select
 * second palette]* Start Raster [Receive raster data]* End Raster
 */
public final class PCLRasterManager implements PCLPartialStateManager {
    /**
     * Map keys shared by getState and setState, so a map exported by one can be fed back into the
     * other.
     */
    public static final String KEY_PIXEL_ENCODING_SCHEME = "pixelEncodingScheme";
    public static final String KEY_SRC_WIDTH = "srcWidth";
    public static final String KEY_SRC_HEIGHT = "srcHeight";
    public static final String KEY_DST_WIDTH_DECIPOINTS = "dstWidthDecipoints";
    public static final String KEY_DST_HEIGHT_DECIPOINTS = "dstHeightDecipoints";
    public static final String KEY_RESOLUTION = "resolution";
    public static final String KEY_SOURCE_TRANSPARENCY = "sourceTransparency";
    public static final String KEY_COMPRESSION = "compression";

    /**
     * Resolutions accepted without a warning by handleRasterResolution; other values are logged
     * but still stored.
     */
    private static final Set<Integer> ALLOWED_RASTER_RESOLUTIONS = new HashSet<>(Arrays.asList(75, 100, 150, 200, 300,
            600));
    /**
     * Used by reset and when the resolution command carries no value.
     */
    private static final int DEFAULT_RESOLUTION = 75;

    private static final Log mLog = LogFactory.getLog(PCLRawHandlerPaintPCL.class);

    /**
     * Command entry point; as an inner class it works directly on this manager's fields.
     */
    public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();

    private PCLPaintContext mPCLPaintContext;
    private PCLPositionManager mPositionManager;
    private PCLPaletteManager mPaletteManager;
    private PCLPatternManager mPatternManager;
    private PCLBoxPainter mPainter;

    private int mPixelEncodingScheme;
    /**
     * Null means unspecified; startRaster then derives the missing dimension from the remaining
     * page space.
     */
    private Integer mSrcWidth;
    private Integer mSrcHeight;
    /**
     * Decipoints; with arbitrary scaling a null value is derived from the other dimension or from
     * the remaining page space.
     */
    private Double mDstWidthDecipoints;
    private Double mDstHeightDecipoints;
    /**
     * Dots per inch; resolution scaling maps one pixel to 72 / mResolution units.
     */
    private int mResolution;
    /**
     * Set by startRaster and cleared by endRaster, so buildTransform only works while a raster is
     * being set up or is active.
     */
    private PCLRasterScalingMode mScalingStrategy;
    private PCLRasterPositioningMode mPositioningStrategy;
    private boolean mSourceTransparency;
    private PCLCompression mCompression = PCLCompression.NO_COMPRESSION;

    /**
     * Non-null exactly while in raster mode; isRasterMode tests only this field.
     */
    private PCLRasterBuilder mRasterBuilder;

    @Override
    public Map<String, Object> getState(final PCLStateful.PCLStateType stateType) {
        if (stateType == PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT || stateType == PCLStateful.PCLStateType
                .DEBUG_ENVIRONMENT) {
            final Map<String, Object> result = new LinkedHashMap<>();

            result.put(KEY_PIXEL_ENCODING_SCHEME, mPixelEncodingScheme);
            result.put(KEY_SRC_WIDTH, mSrcWidth);
            result.put(KEY_SRC_HEIGHT, mSrcHeight);
            result.put(KEY_DST_WIDTH_DECIPOINTS, mDstWidthDecipoints);
            result.put(KEY_DST_HEIGHT_DECIPOINTS, mDstHeightDecipoints);
            result.put(KEY_RESOLUTION, mResolution);
            result.put(KEY_SOURCE_TRANSPARENCY, mSourceTransparency);
            result.put(KEY_COMPRESSION, mCompression);

            return result;
        } else {
            throw new IllegalArgumentException("Not implemented yet.");
        }
    }

    @Override
    public void setState(final Map<String, Object> state) throws IOException {
        if (isRasterMode()) {
            throw new IllegalStateException("PCLRasterManager.setState() is not allowed in raster mode.");
        } else {
            if (state.containsKey(KEY_PIXEL_ENCODING_SCHEME)) {
                mPixelEncodingScheme = (Integer) state.get(KEY_PIXEL_ENCODING_SCHEME);
            }
            if (state.containsKey(KEY_SRC_WIDTH)) {
                mSrcWidth = (Integer) state.get(KEY_SRC_WIDTH);
            }
            if (state.containsKey(KEY_SRC_HEIGHT)) {
                mSrcHeight = (Integer) state.get(KEY_SRC_HEIGHT);
            }
            if (state.containsKey(KEY_DST_WIDTH_DECIPOINTS)) {
                mDstWidthDecipoints = (Double) state.get(KEY_DST_WIDTH_DECIPOINTS);
            }
            if (state.containsKey(KEY_DST_HEIGHT_DECIPOINTS)) {
                mDstHeightDecipoints = (Double) state.get(KEY_DST_HEIGHT_DECIPOINTS);
            }
            if (state.containsKey(KEY_RESOLUTION)) {
                mResolution = (Integer) state.get(KEY_RESOLUTION);
            }
            if (state.containsKey(KEY_SOURCE_TRANSPARENCY)) {
                mSourceTransparency = (Boolean) state.get(KEY_SOURCE_TRANSPARENCY);
            }
            if (state.containsKey(KEY_COMPRESSION)) {
                mCompression = (PCLCompression) state.get(KEY_COMPRESSION);
            }
        }
    }

    /**
     * Also calls reset, which drops all raster settings and any active raster without painting it.
     */
    public void init(final PCLPositionManager positionManager, final PCLPaletteManager paletteManager,
                     final PCLPatternManager patternManager) {
        mPositionManager = positionManager;
        mPaletteManager = paletteManager;
        mPatternManager = patternManager;
        reset();
    }

    public void setContext(final PCLPaintContext context) {
        mPCLPaintContext = context;
    }

    public void setPainter(PCLBoxPainter painter) {
        mPainter = painter;
    }

    public void setRasterWidth(final Integer width) {
        mSrcWidth = width;
    }

    public void setRasterHeight(final Integer height) {
        mSrcHeight = height;
    }

    public void setRasterResolution(final int resolution) {
        mResolution = resolution;
    }

    public void setDestinationWidth(final Double width) {
        mDstWidthDecipoints = width;
    }

    public void setDestinationHeight(final Double height) {
        mDstHeightDecipoints = height;
    }

    public void setSourceTransparency(final boolean transparency) {
        mSourceTransparency = transparency;
    }

    public void startRaster(final PCLPalette activePalette,
                            final PCLRasterScalingMode scalingStrategy, final PCLRasterPositioningMode
                                    positioningStrategy)
            throws PCLException {
        // A zero dimension leaves no builder, so raster mode is not entered and following data
        // commands are silently dropped.
        if ((mSrcWidth != null && mSrcWidth == 0) || (mSrcHeight != null && mSrcHeight == 0)) {
            // Skip rasterization when width or height is zero.
            return;
        }

        mScalingStrategy = scalingStrategy;
        mPositioningStrategy = positioningStrategy;

        final PCLEncodingSchemeStrategy encodingScheme =
                PCLEncodingSchemeStrategy.of(mPixelEncodingScheme, activePalette, mSourceTransparency);
        if (mSrcWidth != null && mSrcHeight != null) {
            // Fully specified raster size:
            mRasterBuilder = new PCLRasterBuilder(mSrcWidth, mSrcHeight, true, encodingScheme);
        } else {
            // Raster size must be calculated:
            if (mScalingStrategy == PCLRasterScalingMode.ARBITRARY_SCALING) {
                // The stored mode is overwritten, so this raster is sized by resolution in
                // buildTransform, and any destination size is ignored for it.
                mScalingStrategy = PCLRasterScalingMode.RESOLUTION_SCALING;
            }
            // The missing dimension first takes the remaining space in page units and is then
            // converted to pixels. For example, at 75 dpi the scale is 0.96, so 576 units of
            // remaining width give 576 / 0.96 = 600 pixels.
            final double[] remainingSpace = calculateRemainingSpace();
            final int width = (mSrcWidth != null) ? mSrcWidth : (int) remainingSpace[0];
            final int height = (mSrcHeight != null) ? mSrcHeight : (int) remainingSpace[1];
            final AffineTransform transform = buildTransform(width, height);
            // Only derived dimensions are divided by the scale; an explicitly given dimension is
            // already in pixels.
            final int calculatedSrcWidth = (mSrcWidth == null) ? (int) (width / transform.getScaleX()) : width;
            final int calculatedSrcHeight = (mSrcHeight == null) ? (int) (height / transform.getScaleY()) : height;
            // The third argument tells the builder whether the height was given explicitly.
            mRasterBuilder = new PCLRasterBuilder(calculatedSrcWidth, calculatedSrcHeight, mSrcHeight != null,
                    encodingScheme);
        }
        // Later compression commands reach this builder through setCompressionMethod.
        mRasterBuilder.setCompression(mCompression);
    }

    /**
     * Does nothing outside raster mode. Without a painter, the collected data is discarded. The
     * size and resolution settings survive for the next raster; only the builder and the two modes
     * are cleared.
     */
    public void endRaster() throws IOException {
        if (!isRasterMode()) {
            return;
        }

        // Perform paint actions:
        if (mPainter != null) {
            doPaintRaster();
        }

        // Cleanup raster mode:
        mRasterBuilder = null;
        mScalingStrategy = null;
        mPositioningStrategy = null;
    }

    /**
     * If the builder yields no image, nothing is painted and the cursor stays where it was. The
     * transform is rebuilt from the built image's actual size and from the cursor as it stands at
     * this moment.
     */
    private void doPaintRaster() throws IOException, PCLException {
        final BufferedImage image = mRasterBuilder.build();
        if (image == null) {
            return;
        }
        final AffineTransform transform = buildTransform(image.getWidth(), image.getHeight());
        mPainter.drawImage(image, transform, mPatternManager.getPaint());

        // Recalculate cursor position after raster command:
        final Rectangle originalSize = new Rectangle(image.getWidth(), image.getHeight());
        // getBounds rounds to whole units. A 100-pixel-high image at scale 0.96 gives a height of
        // 96, so with translateY at 200 the cursor moves to y 296, while x returns to the raster's
        // left edge.
        final Rectangle transformedSize = transform.createTransformedShape(originalSize).getBounds();
        mPositionManager.setCursor(transform.getTranslateX(), transform.getTranslateY() + transformedSize.getHeight());
    }

    /**
     * The result is a scale-plus-translate matrix whose translation is the raster's top-left
     * corner in page units. Both modes must be set, otherwise IllegalStateException is thrown.
     */
    private AffineTransform buildTransform(final int width, final int height) {
        double posX, posY;
        if (mPositioningStrategy == PCLRasterPositioningMode.CURRENT_POSITION) {
            // Current point raster position:
            posX = mPositionManager.getCursorX();
            posY = mPositionManager.getCursorY();
        } else if (mPositioningStrategy == PCLRasterPositioningMode.LEFT_BOUNDARY) {
            // Left boundary raster position:
            posX = 0;
            posY = mPositionManager.getCursorY();
        } else {
            throw new IllegalStateException("Unsupported positioning strategy");
        }

        final double scaleX, scaleY;
        if (mScalingStrategy == PCLRasterScalingMode.RESOLUTION_SCALING) {
            // Resolution raster size:
            final double scale = 72.0 / mResolution;
            scaleX = scale;
            scaleY = scale;
        } else if (mScalingStrategy == PCLRasterScalingMode.ARBITRARY_SCALING) {
            Double dstWidthDecipoints = mDstWidthDecipoints;
            Double dstHeightDecipoints = mDstHeightDecipoints;

            if (dstWidthDecipoints == null && dstHeightDecipoints == null) {

                // With no destination size, the raster fills the remaining space while keeping its
                // aspect ratio; the space is multiplied by 10 to convert it to decipoints. For
                // example, a space of 500x400 gives 5000x4000. A 100x100 image would need a height
                // of 5000 at full width, which exceeds 4000, so the height is fixed at 4000 and
                // the width becomes 4000 / 100 * 100 = 4000.
                final double[] remainingSpaceDecipoints = calculateRemainingSpace();
                remainingSpaceDecipoints[0] *= 10;
                remainingSpaceDecipoints[1] *= 10;

                final double heightIfWidthMaximized = remainingSpaceDecipoints[0] / width * height;
                if (heightIfWidthMaximized <= remainingSpaceDecipoints[1]) {
                    // Raster can be longest to accommodate remaining space:
                    dstWidthDecipoints = remainingSpaceDecipoints[0];
                    dstHeightDecipoints = heightIfWidthMaximized;
                } else {
                    dstWidthDecipoints = remainingSpaceDecipoints[1] / height * width;
                    dstHeightDecipoints = remainingSpaceDecipoints[1];
                }
            }

            // With one destination dimension given, the other keeps the pixel aspect ratio. For
            // example, a width of 2000 decipoints for 200x100 pixels gives a height of 1000.
            if (dstWidthDecipoints == null) {
                dstWidthDecipoints = dstHeightDecipoints / height * width;
            } else if (dstHeightDecipoints == null) {
                dstHeightDecipoints = dstWidthDecipoints / width * height;
            }

            // Dividing by pixels times 10 turns decipoints into page units per pixel. For example,
            // 7200 decipoints over 1000 pixels gives 0.72.
            scaleX = dstWidthDecipoints / (width * 10);
            scaleY = dstHeightDecipoints / (height * 10);
        } else {
            throw new IllegalStateException("Unsupported scaling strategy");
        }

        return new AffineTransform(scaleX, 0, 0, scaleY, posX, posY);
    }

    private double[] calculateRemainingSpace() {
        final Rectangle2D logicalPageBounds = mPositionManager.getLogicalPageBounds();
        // Distance from the cursor to the right and bottom edges of the logical page; it is
        // negative when the cursor lies beyond an edge.
        return new double[]{logicalPageBounds.getMaxX() - mPositionManager.getCursorX(),
                logicalPageBounds.getMaxY() - mPositionManager.getCursorY()};
    }

    public void setCompressionMethod(final int compressionId) {
        // The value is stored for future rasters and also applied to an active builder mid-raster.
        final PCLCompression compression = PCLCompression.compressionById(compressionId);
        mCompression = compression;
        if (isRasterMode()) {
            mRasterBuilder.setCompression(compression);
        }
    }

    /**
     * Outside raster mode, data is dropped without error; processCommandRasterModeBehavior
     * normally opens raster mode before this call.
     */
    public void rasterDataByRowOrBlock(byte[] data) throws PCLDataException {
        if (isRasterMode()) {
            mRasterBuilder.rasterDataByRowOrBlock(data);
        }
    }

    public void rasterDataPlane(byte[] data) throws PCLDataException {
        if (isRasterMode()) {
            mRasterBuilder.rasterDataPlane(data);
        }
    }

    /**
     * Skips blank rows in the active builder; it is ignored outside raster mode.
     */
    public void incrementOffset(int blankLines) {
        if (isRasterMode()) {
            mRasterBuilder.incrementOffset(blankLines);
        }
    }

    public boolean isRasterMode() {
        return mRasterBuilder != null;
    }

    public void setPixelEncodingScheme(int pixelEncodingScheme) {
        mPixelEncodingScheme = pixelEncodingScheme;
    }

    /**
     * Source transparency defaults to true, and an active builder is dropped without painting. The
     * scaling and positioning modes are not cleared here.
     */
    public void reset() {
        mPixelEncodingScheme = 0;
        mSrcWidth = null;
        mSrcHeight = null;
        mDstWidthDecipoints = null;
        mDstHeightDecipoints = null;
        mResolution = DEFAULT_RESOLUTION;
        mSourceTransparency = true;
        mRasterBuilder = null;
        mCompression = PCLCompression.NO_COMPRESSION;
    }

    /**
     * Effect a command has on raster mode, decided before the command itself is handled.
     */
    public static enum PCLCommandRasterModeBehavior {
        START_RASTER,
        END_RASTER,
        IGNORE_COMMAND_IN_RASTER_MODE,
        DO_NOTHING_SPECIAL,
    }

    /**
     * Settings and palette commands are vetoed during raster mode because the active raster was
     * built from the earlier settings. Compression and data commands open raster mode implicitly.
     * Y offset and end pass through. Any other command first ends, and thereby paints, the current
     * raster.
     */
    public static PCLCommandRasterModeBehavior getCommandRasterModeBehavior(final PCLCommandName pclCommand) {
        switch (pclCommand) {
            case START_RASTER_GRAPHICS:
            case SOURCE_RASTER_WIDTH:
            case SOURCE_RASTER_HEIGHT:
            case DESTINATION_RASTER_WIDTH:
            case DESTINATION_RASTER_HEIGHT:
            case RASTER_GRAPHICS_RESOLUTION:
            case RASTER_GRAPHICS_PRESENTATION_MODE:
            case CONFIGURE_IMAGE_DATA:
            case SELECT_PALETTE:
            case PUSH_POP_PALETTE:
            case PALETTE_CONTROL:
            case PALETTE_CONTROL_ID:
            case COLOR_COMPONENT_ONE:
            case COLOR_COMPONENT_TWO:
            case COLOR_COMPONENT_THREE:
            case ASSIGN_COLOR_INDEX:
            case FOREGROUND_COLOR:
            case SIMPLE_COLOR:
            case COLOR_LOOKUP_TABLES:
            case RENDER_ALGORITHM:
                // Ignore command in raster mode:
                return PCLCommandRasterModeBehavior.IGNORE_COMMAND_IN_RASTER_MODE;
            case COMPRESSION_METHOD:
            case TRANSFER_RASTER_DATA_BY_PLANE:
            case TRANSFER_RASTER_DATA_BY_ROW_BLOCK:
                // Start raster mode for these commands (if not started).
                return PCLCommandRasterModeBehavior.START_RASTER;
            case RASTER_Y_OFFSET:
            case END_RASTER_GRAPHICS:
                // Ignore the raster mode.
                return PCLCommandRasterModeBehavior.DO_NOTHING_SPECIAL;
            default:
                // Implicitly end raster mode.
                return PCLCommandRasterModeBehavior.END_RASTER;
        }
    }

    public final class PartialRawHandler {

        private PartialRawHandler() {
        }

        /**
         * Returns false only when the command must be skipped because it is not allowed during
         * raster mode; the caller should then not pass it to pclCommand. Calling this before
         * pclCommand ensures that a data command finds a builder already created.
         */
        public boolean processCommandRasterModeBehavior(final PCLCommandName pclCommand) throws IOException {
            switch (getCommandRasterModeBehavior(pclCommand)) {
                case START_RASTER:
                    startRasterIfNeeded();
                    break;
                case END_RASTER:
                    endRaster();
                    break;
                case DO_NOTHING_SPECIAL:
                    break;
                case IGNORE_COMMAND_IN_RASTER_MODE:
                    if (isRasterMode()) {
                        return false;
                    }
                    break;
                default:
                    throw new IllegalStateException("This should never happen: Illegal raster mode behavior.");
            }
            return true;
        }

        /**
         * An empty or null parameter becomes null, meaning unspecified, for the size and
         * resolution commands. The compression and Y offset commands parse their parameter without
         * that check. Commands not listed here are ignored.
         */
        public void pclCommand(final PCLCommandName commandName, final String parameters, final byte[] data)
                throws IOException {
            switch (commandName) {
                case START_RASTER_GRAPHICS:
                    handleRasterGraphics(parameters);
                    break;
                case SOURCE_RASTER_WIDTH:
                    setRasterWidth((parameters == null || parameters.isEmpty()) ? null : PCLValues.parseInt
                            (parameters));
                    break;
                case SOURCE_RASTER_HEIGHT:
                    setRasterHeight((parameters == null || parameters.isEmpty()) ? null : PCLValues.parseInt
                            (parameters));
                    break;
                case DESTINATION_RASTER_WIDTH:
                    setDestinationWidth((parameters == null || parameters.isEmpty()) ? null : PCLValues
                            .parseDouble(parameters));
                    break;
                case DESTINATION_RASTER_HEIGHT:
                    setDestinationHeight((parameters == null || parameters.isEmpty()) ? null : PCLValues
                            .parseDouble(parameters));
                    break;
                case RASTER_GRAPHICS_RESOLUTION:
                    handleRasterResolution((parameters == null || parameters.isEmpty()) ? null : PCLValues
                            .parseInt(parameters));
                    break;
                case COMPRESSION_METHOD:
                    final int compressionId = PCLValues.parseInt(parameters);
                    setCompressionMethod(compressionId);
                    break;
                case TRANSFER_RASTER_DATA_BY_PLANE:
                    rasterDataPlane(data);
                    break;
                case TRANSFER_RASTER_DATA_BY_ROW_BLOCK:
                    rasterDataByRowOrBlock(data);
                    break;
                case RASTER_Y_OFFSET:
                    incrementOffset(PCLValues.parseInt(parameters));
                    break;
                case END_RASTER_GRAPHICS:
                    endRaster();
                    break;
                case SOURCE_TRANSPARENCY_MODE:
                    handleSourceTransparencyMode(parameters);
                    break;
            }
        }

        private void startRasterIfNeeded() throws PCLException {
            if (!isRasterMode()) {
                // An implicit start uses mode 0: resolution scaling at the left boundary.
                handleRasterGraphics("0");
            }
        }

        private void handleRasterGraphics(final String parameters) throws PCLException {
            final PCLRasterScalingMode scalingStrategy;
            final PCLRasterPositioningMode positioningStrategy;

            // Modes 0 and 1 scale by resolution and modes 2 and 3 use the destination size. Even
            // modes start at x zero and odd modes start at the cursor. Any other value throws
            // PCLDataException.
            switch (PCLValues.parseInt(parameters)) {
                case 0:
                    scalingStrategy = PCLRasterScalingMode.RESOLUTION_SCALING;
                    positioningStrategy = PCLRasterPositioningMode.LEFT_BOUNDARY;
                    break;
                case 1:
                    scalingStrategy = PCLRasterScalingMode.RESOLUTION_SCALING;
                    positioningStrategy = PCLRasterPositioningMode.CURRENT_POSITION;
                    break;
                case 2:
                    scalingStrategy = PCLRasterScalingMode.ARBITRARY_SCALING;
                    positioningStrategy = PCLRasterPositioningMode.LEFT_BOUNDARY;
                    break;
                case 3:
                    scalingStrategy = PCLRasterScalingMode.ARBITRARY_SCALING;
                    positioningStrategy = PCLRasterPositioningMode.CURRENT_POSITION;
                    break;
                default:
                    throw new PCLDataException("Unknown Start raster graphics mode: " + parameters);
            }

            // The palette active at this moment fixes the raster's encoding for the whole raster.
            final PCLPalette activePalette = mPaletteManager.getActivePalette();
            startRaster(activePalette, scalingStrategy, positioningStrategy);
        }

        private void handleRasterResolution(final Integer parameters) throws PCLException {
            // A disallowed value is still stored after the warning. For example, 400 dpi gives a
            // scale of 0.18.
            final int resolution = parameters != null ? parameters : DEFAULT_RESOLUTION;
            if (!ALLOWED_RASTER_RESOLUTIONS.contains(resolution)) {
                mLog.warn(String.format("Raster resolution %d is not allowed, allowed: %s", resolution,
                        ALLOWED_RASTER_RESOLUTIONS));
            }
            setRasterResolution(resolution);
        }

        private void handleSourceTransparencyMode(final String parameters) throws PCLException {
            final int transparencyMode = PCLValues.parseInt(parameters);
            // 0 selects transparent and 1 opaque; any other value leaves the setting unchanged.
            switch (transparencyMode) {
                case 0:
                    setSourceTransparency(true);
                    break;
                case 1:
                    setSourceTransparency(false);
                    break;
            }
        }
    }
}
