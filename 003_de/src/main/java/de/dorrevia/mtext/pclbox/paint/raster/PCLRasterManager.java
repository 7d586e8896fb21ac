/*
 * Tracks raster graphics settings, collects raster rows and planes into a PCLRasterBuilder, and
 * paints the finished bitmap onto the page. Raster mode means only that mRasterBuilder is
 * non-null: startRaster creates the builder and endRaster paints it and drops it. The inner
 * PartialRawHandler receives each PCL command. processCommandRasterModeBehavior first decides
 * whether the command starts raster mode, ends it, or is skipped while raster mode is on, and
 * pclCommand then passes the value to the setters or to the data methods. init must run before any
 * raster starts, because positioning, palette and pattern lookups go through the managers it
 * stores; without a painter, endRaster discards the data.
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
 * Manages raster commands and renders the raster bitmap.
 */
public final class PCLRasterManager implements PCLPartialStateManager {
    // state keys
    public static final String KEY_PIXEL_ENCODING_SCHEME = "pixelEncodingScheme";
    public static final String KEY_SRC_WIDTH = "srcWidth";
    public static final String KEY_SRC_HEIGHT = "srcHeight";
    public static final String KEY_DST_WIDTH_DECIPOINTS = "dstWidthDecipoints";
    public static final String KEY_DST_HEIGHT_DECIPOINTS = "dstHeightDecipoints";
    public static final String KEY_RESOLUTION = "resolution";
    public static final String KEY_SOURCE_TRANSPARENCY = "sourceTransparency";
    public static final String KEY_COMPRESSION = "compression";

    /**
     * Used only by handleRasterResolution to log a warning; a value outside this set is still
     * stored and used for scaling.
     */
    private static final Set<Integer> ALLOWED_RASTER_RESOLUTIONS =
        new HashSet<>(Arrays.asList(75, 100, 150, 200, 300, 600));

    /**
     * Applied by reset and when the resolution command has no value; at 75 dpi each dot spans
     * 72/75 = 0.96 points.
     */
    private static final int DEFAULT_RESOLUTION = 75;

    /**
     * Logs under the PCLRawHandlerPaintPCL class, so warnings from this manager appear under that
     * handler's logger.
     */
    private static final Log mLog = LogFactory.getLog(PCLRawHandlerPaintPCL.class);

    /**
     * Inner-class instance, so its handlers read and change this manager's fields directly; its
     * constructor is private, so this field holds the handler instances the code shows.
     */
    public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();
    private PCLPaintContext mPCLPaintContext;
    private PCLPositionManager mPositionManager;
    private PCLPaletteManager mPaletteManager;
    private PCLPatternManager mPatternManager;
    private PCLBoxPainter mPainter;

    /**
     * Passed with the active palette and the transparency flag to PCLEncodingSchemeStrategy.of
     * when a raster block starts.
     */
    private int mPixelEncodingScheme;
    /**
     * Source size in pixels; null means no command set it, and a value of 0 makes startRaster
     * return without entering raster mode.
     */
    private Integer mSrcWidth;
    private Integer mSrcHeight;
    /**
     * Destination size in decipoints, read only under ARBITRARY_SCALING; either one may be null
     * and is then derived from the other.
     */
    private Double mDstWidthDecipoints;
    private Double mDstHeightDecipoints;
    /**
     * Dots per inch for RESOLUTION_SCALING, giving 72 / mResolution points per source pixel.
     */
    private int mResolution;
    /**
     * Non-null only between startRaster and endRaster; buildTransform throws IllegalStateException
     * if either strategy is null.
     */
    private PCLRasterScalingMode mScalingStrategy;
    private PCLRasterPositioningMode mPositioningStrategy;
    /**
     * true after reset; mode 0 of the transparency command keeps it true and mode 1 sets it false.
     */
    private boolean mSourceTransparency;
    /**
     * Survives endRaster, so each new builder starts with the last compression method selected.
     */
    private PCLCompression mCompression = PCLCompression.NO_COMPRESSION;

    // raster data
    private PCLRasterBuilder mRasterBuilder;

    /**
     * Only the modified print environment and debug state types are served. The LinkedHashMap
     * keeps the key order of the puts, and setState accepts the same keys, so the result can be
     * fed back. The strategies and the builder are not part of the state.
     */
    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
        if (stateType != PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT &&
            stateType != PCLStateful.PCLStateType.DEBUG_ENVIRONMENT) {
            throw new IllegalArgumentException("Not implemented yet.");
        }

        Map<String, Object> state = new LinkedHashMap<>();

        state.put(KEY_PIXEL_ENCODING_SCHEME, mPixelEncodingScheme);
        state.put(KEY_SRC_WIDTH, mSrcWidth);
        state.put(KEY_SRC_HEIGHT, mSrcHeight);
        state.put(KEY_DST_WIDTH_DECIPOINTS, mDstWidthDecipoints);
        state.put(KEY_DST_HEIGHT_DECIPOINTS, mDstHeightDecipoints);
        state.put(KEY_RESOLUTION, mResolution);
        state.put(KEY_SOURCE_TRANSPARENCY, mSourceTransparency);
        state.put(KEY_COMPRESSION, mCompression);

        return state;
    }

    /**
     * Rejected during raster mode, so an active builder never runs with settings different from
     * the ones it was started with. Only keys present in the map change a field, and values must
     * have the exact boxed types cast here. A null value for the encoding scheme, resolution or
     * transparency key fails on unboxing, because those fields are primitives.
     */
    @Override
    public void setState(Map<String, Object> state) throws IOException {
        if (isRasterMode()) {
            throw new IllegalStateException(
                "PCLRasterManager.setState() is not allowed in raster mode.");
        }

        if (state.containsKey(KEY_PIXEL_ENCODING_SCHEME)) {
            mPixelEncodingScheme = ((Integer) state.get(KEY_PIXEL_ENCODING_SCHEME));
        }
        if (state.containsKey(KEY_SRC_WIDTH)) {
            mSrcWidth = ((Integer) state.get(KEY_SRC_WIDTH));
        }
        if (state.containsKey(KEY_SRC_HEIGHT)) {
            mSrcHeight = ((Integer) state.get(KEY_SRC_HEIGHT));
        }
        if (state.containsKey(KEY_DST_WIDTH_DECIPOINTS)) {
            mDstWidthDecipoints = ((Double) state.get(KEY_DST_WIDTH_DECIPOINTS));
        }
        if (state.containsKey(KEY_DST_HEIGHT_DECIPOINTS)) {
            mDstHeightDecipoints = ((Double) state.get(KEY_DST_HEIGHT_DECIPOINTS));
        }
        if (state.containsKey(KEY_RESOLUTION)) {
            mResolution = ((Integer) state.get(KEY_RESOLUTION));
        }
        if (state.containsKey(KEY_SOURCE_TRANSPARENCY)) {
            mSourceTransparency = ((Boolean) state.get(KEY_SOURCE_TRANSPARENCY));
        }
        if (state.containsKey(KEY_COMPRESSION)) {
            mCompression = ((PCLCompression) state.get(KEY_COMPRESSION));
        }
    }

    /**
     * Ends with reset, so calling init again also drops a builder in progress without painting it.
     */
    public void init(
        PCLPositionManager positionManager,
        PCLPaletteManager paletteManager,
        PCLPatternManager patternManager) {
        mPositionManager = positionManager;
        mPaletteManager = paletteManager;
        mPatternManager = patternManager;
        reset();
    }

    public void setContext(PCLPaintContext context) {
        mPCLPaintContext = context;
    }

    public void setPainter(PCLBoxPainter painter) {
        mPainter = painter;
    }

    public void setRasterWidth(Integer width) {
        mSrcWidth = width;
    }

    public void setRasterHeight(Integer height) {
        mSrcHeight = height;
    }

    public void setRasterResolution(int resolution) {
        mResolution = resolution;
    }

    public void setDestinationWidth(Double width) {
        mDstWidthDecipoints = width;
    }

    public void setDestinationHeight(Double height) {
        mDstHeightDecipoints = height;
    }

    public void setSourceTransparency(boolean transparency) {
        mSourceTransparency = transparency;
    }

    public void startRaster(
        PCLPalette activePalette,
        PCLRasterScalingMode scalingStrategy,
        PCLRasterPositioningMode positioningStrategy) throws PCLException {
        // A source width or height of 0 means there is nothing to rasterize.
        if ((mSrcWidth != null && mSrcWidth == 0) || (mSrcHeight != null && mSrcHeight == 0)) {
            // No builder is created, so isRasterMode stays false and later data, offset and end
            // commands for this block do nothing.
            return;
        }

        // Stored before any builder is created, because the fallback branch below calls
        // buildTransform, which reads both strategies.
        mScalingStrategy = scalingStrategy;
        mPositioningStrategy = positioningStrategy;

        PCLEncodingSchemeStrategy encodingScheme = PCLEncodingSchemeStrategy.of(
            mPixelEncodingScheme, activePalette, mSourceTransparency);

        // With both source dimensions known, the builder gets the exact pixel size, and the
        // scaling mode stays as requested.
        if (mSrcWidth != null && mSrcHeight != null) {
            // original size can be used
            mRasterBuilder = new PCLRasterBuilder(mSrcWidth, mSrcHeight, true, encodingScheme);
        } else {
            // only scaled sizes are available... :-(
            if (mScalingStrategy == PCLRasterScalingMode.ARBITRARY_SCALING) {
                // no scaling specified, use rasterization and no scaling
                mScalingStrategy = PCLRasterScalingMode.RESOLUTION_SCALING;
            }

            // fallback: use the remaining space to scale the image
            double[] remainingSpace = calculateRemainingSpace();
            // A missing dimension is first taken from the remaining page space in points,
            // truncated to int.
            int width = mSrcWidth != null ? mSrcWidth : (int) remainingSpace[0];
            int height = mSrcHeight != null ? mSrcHeight : (int) remainingSpace[1];

            // scale the image but maintain the aspect ratio
            AffineTransform transform = buildTransform(width, height);
            // Dividing points by points-per-pixel converts the space into source pixels; at 300
            // dpi the scale is 0.24, so 480 points of remaining width become 2000 pixels.
            if (mSrcWidth == null) width = (int) (width / transform.getScaleX());
            if (mSrcHeight == null) height = (int) (height/ transform.getScaleY());

            // The third argument is true only when the height came from a command, not from the
            // remaining page space.
            mRasterBuilder = new PCLRasterBuilder(
                width, height, mSrcHeight != null, encodingScheme);
        }

        // Applied in both branches, so the compression chosen before the block affects its first
        // row.
        mRasterBuilder.setCompression(mCompression);
    }

    /**
     * Does nothing outside raster mode. Without a painter the collected data is dropped, and
     * clearing the strategies leaves buildTransform unusable until the next startRaster.
     */
    public void endRaster() throws IOException {
        if (!isRasterMode()) {
            return;
        }

        if (mPainter != null) {
            doPaintRaster();
        }

        mRasterBuilder = null;
        mScalingStrategy = null;
        mPositioningStrategy = null;
    }

    /**
     * When build returns null, nothing is painted and the cursor stays where it is. The image is
     * drawn with the pattern manager's current paint.
     */
    private void doPaintRaster() throws IOException, PCLException {
        BufferedImage image = mRasterBuilder.build();
        if (image == null) {
            return;
        }

        AffineTransform transform = buildTransform(image.getWidth(), image.getHeight());
        mPainter.drawImage(image, transform, mPatternManager.getPaint());

        // Place cursor after image
        Rectangle originalSize = new Rectangle(image.getWidth(), image.getHeight());
        // The bounds of the transformed rectangle give the painted height. For example, 100 pixel
        // rows at 300 dpi move the cursor 24 points down, to the transform's X and to the row
        // below the image.
        Rectangle transformedSize = transform.createTransformedShape(originalSize).getBounds();
        mPositionManager.setCursor(
            transform.getTranslateX(),
            transform.getTranslateY() + transformedSize.getHeight());
    }

    /**
     * Maps source pixels to page points with a scale followed by a translation; the same method
     * sizes the builder in startRaster and places the image in doPaintRaster, so both use the same
     * scale.
     */
    private AffineTransform buildTransform(int width, int height) {
        /*
	    Priority rules, if there is a specific specification in the raw file of which is used, it
	    will get used, otherwise the second, otherwise the third and last one.
	    1. Position
	        * PCL Command
	        PCLRasterPositioningMode mPositioningStrategy
	    2. Scale
	        * PCL Command
	        * PCLRasterScalingMode mScalingStrategy
	    3. Size
	        * PCL Commands  for source or destination
	 */
        AffineTransform transformation;

        // Position
        double translationX;
        double translationY;
        // CURRENT_POSITION starts the image at the cursor, and LEFT_BOUNDARY uses X 0 with the
        // cursor's Y; a null strategy falls through to the exception.
        if (mPositioningStrategy == PCLRasterPositioningMode.CURRENT_POSITION) {
            // Left position of box is at current x position
            translationX = mPositionManager.getCursorX();
            translationY = mPositionManager.getCursorY();
        } else if (mPositioningStrategy == PCLRasterPositioningMode.LEFT_BOUNDARY) {
            // Left position of box is a the left margin (0).
            translationX = 0;
            translationY = mPositionManager.getCursorY();
        } else {
            throw new IllegalStateException("Unsupported positioning strategy");
        }

        // Scale
        double scaleX;
        double scaleY;
        // At 300 dpi each dot is 72 / 300 = 0.24 points, so a 600 pixel row becomes 144 points
        // wide.
        if (mScalingStrategy == PCLRasterScalingMode.RESOLUTION_SCALING) {
            // Calculate scaling for printers at mResolution
            // 72 Points are one inch.
            // mResolution are dots in one inch.
            // -> mResolution / 72 dots in one point.
            scaleY = scaleX =  72.0 / mResolution;
        } else if (mScalingStrategy == PCLRasterScalingMode.ARBITRARY_SCALING) {

            // User wants to specify absolute values of the size.
            Double dstWidthDecipoints = mDstWidthDecipoints;
            Double dstHeightDecipoints = mDstHeightDecipoints;
            // When neither destination size was given, the image is fitted into the remaining page
            // space, keeping its aspect ratio.
            if (dstWidthDecipoints == null &&  dstHeightDecipoints == null) {
                // Both values are not set? We take the free space of the page.
                double[] remainingSpace = calculateRemainingSpace();

                // a user should specify the width and height in decipoints
                // so the user values are interpreted as decipoints.
                remainingSpace[0] *= 10.0;
                remainingSpace[1] *= 10.0;

                // First try to use the full remaining width
                double heightHelper = remainingSpace[0] / width * height;
                // Worked case: 500 by 300 points remaining becomes 5000 by 3000 decipoints; for a
                // 1000 by 1000 image, heightHelper is 5000, above 3000, so the height wins and
                // both sizes are 3000 decipoints.
                if (heightHelper <= remainingSpace[1]) {
                    dstWidthDecipoints = remainingSpace[0];
                    dstHeightDecipoints = heightHelper;

                } else { // width first failed, use the full remaining height
                    dstWidthDecipoints = remainingSpace[1] / height * width;
                    dstHeightDecipoints = remainingSpace[1];

                }
            }

            // With only one destination size, the other follows the source aspect ratio; a width
            // of 7200 decipoints for a 600 by 300 image gives a height of 3600.
            if (dstWidthDecipoints == null && dstHeightDecipoints != null) {
                dstWidthDecipoints = dstHeightDecipoints / height * width;
            } else if (dstWidthDecipoints != null && dstHeightDecipoints == null) {
                dstHeightDecipoints = dstWidthDecipoints / width * height;
            }
            // Decipoints divided by ten times the pixel count gives points per pixel; 7200 / (600
            // * 10) = 1.2.
            scaleX = dstWidthDecipoints / (width * 10);
            scaleY = dstHeightDecipoints / (height * 10);
        } else {
            throw new IllegalStateException("Unsupported scaling strategy");
        }
        // No shear or rotation, so the translation is the image's top-left corner in page points.
        transformation = new AffineTransform(scaleX, 0, 0, scaleY, translationX, translationY);

        return transformation;
    }

    // 0: Width     1: Height
    private double[] calculateRemainingSpace() {
        Rectangle2D logicalPageBounds = mPositionManager.getLogicalPageBounds();

        return new double[] {
            logicalPageBounds.getMaxX() - mPositionManager.getCursorX(),
            logicalPageBounds.getMaxY() - mPositionManager.getCursorY() };
    }

    /**
     * Stored for later blocks and, during raster mode, passed on at once, so rows after this
     * command use the new method.
     */
    public void setCompressionMethod(int compressionId) {
        PCLCompression compression = PCLCompression.compressionById(compressionId);
        mCompression = compression;
        if (isRasterMode()) {
            mRasterBuilder.setCompression(compression);
        }
    }

    /**
     * Outside raster mode the data is dropped; processCommandRasterModeBehavior normally starts
     * raster mode before this command arrives.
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
     * Dropped outside raster mode, like the data commands.
     */
    public void incrementOffset(int increment) {
        if (isRasterMode()) {
            mRasterBuilder.incrementOffset(increment);
        }
    }

    public boolean isRasterMode() {
        if (mRasterBuilder != null) {
            return true;
        }
        return false;
    }

    /**
     * Sets the pixel encoding scheme used for the transferred raster data.
     */
    public void setPixelEncodingScheme(int pixelEncodingScheme) {
        mPixelEncodingScheme = pixelEncodingScheme;
    }

    /**
     * Restores the instance to its initial state.
     */
    public void reset() {
        // The strategies are not cleared here, and a builder in progress is discarded without
        // painting.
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
     * Returned by getCommandRasterModeBehavior to tell a command handler what to do with raster
     * mode before it runs a command.
     */
    public enum PCLCommandRasterModeBehavior {

        START_RASTER,

        END_RASTER,

        IGNORE_COMMAND_IN_RASTER_MODE,

        DO_NOTHING_SPECIAL,
    }

    /**
     * Determines the behavior of the command inside a raster mode block.
     * This is intended to be used in a method handling the commands.
     * <code>
     <pre>
     boolean ignore = false;
     switch (PCLRasterManager.getCommandRasterModeBehavior(command)) {
        case START_RASTER:
            startRaster();
            break;
        case END_RASTER:
            endRaster();
            break;
        case IGNORE_COMMAND_IN_RASTER_MODE:
            if (isRasterMode()) {
                return;
            }
            break;
        case DO_NOTHING_SPECIAL:
            break;
         default:
            throw new IllegalStateException("This should never happen: Illegal raster mode behavior.");
     }
     </pre>
     </code>
     *
     * @param command The PCL command.
     * @return The behavior of the command in raster mode.
     */
    public static PCLCommandRasterModeBehavior getCommandRasterModeBehavior(
        PCLCommandName command) {

        // Configuration commands, START_RASTER_GRAPHICS among them, are skipped inside a raster
        // block, so a second start does not restart it. End and Y offset pass through, compression
        // and data start a block implicitly, and any other command ends and paints the open block
        // before it runs.
        switch (command) {
            case PALETTE_CONTROL_ID:
            case PALETTE_CONTROL:
            case CONFIGURE_IMAGE_DATA:
            case COLOR_COMPONENT_ONE:
            case COLOR_COMPONENT_TWO:
            case COLOR_COMPONENT_THREE:
            case ASSIGN_COLOR_INDEX:
            case FOREGROUND_COLOR:
            case COLOR_LOOKUP_TABLES:
            case PUSH_POP_PALETTE:
            case SELECT_PALETTE:
            case SIMPLE_COLOR:
            case RASTER_GRAPHICS_RESOLUTION:
            case DESTINATION_RASTER_WIDTH:
            case DESTINATION_RASTER_HEIGHT:
            case RENDER_ALGORITHM:
            case RASTER_GRAPHICS_PRESENTATION_MODE:
            case SOURCE_RASTER_HEIGHT:
            case SOURCE_RASTER_WIDTH:
            case START_RASTER_GRAPHICS:
                return PCLCommandRasterModeBehavior.IGNORE_COMMAND_IN_RASTER_MODE;
            case END_RASTER_GRAPHICS:
            case RASTER_Y_OFFSET:
                return PCLCommandRasterModeBehavior.DO_NOTHING_SPECIAL;
            case COMPRESSION_METHOD:
            case TRANSFER_RASTER_DATA_BY_ROW_BLOCK:
            case TRANSFER_RASTER_DATA_BY_PLANE:
                return PCLCommandRasterModeBehavior.START_RASTER;
            default:
                return PCLCommandRasterModeBehavior.END_RASTER;
        }
    }

    public final class PartialRawHandler {
        private PartialRawHandler() {
        }

        /**
         * Returns false only for a command that must be skipped because raster mode is on; true
         * tells the caller to go on with pclCommand.
         */
        public boolean processCommandRasterModeBehavior(PCLCommandName command) throws IOException {
            switch (getCommandRasterModeBehavior(command)) {
                case START_RASTER:
                    // Starts with mode 0 only when no block is open, so data that arrives without
                    // a start command still gets a builder.
                    startRasterIfNeeded();
                    break;
                case END_RASTER:
                    endRaster();
                    break;
                case IGNORE_COMMAND_IN_RASTER_MODE:
                    if (isRasterMode()) {
                        return false;
                    }
                    break;
                case DO_NOTHING_SPECIAL:
                    break;
                default:
                    throw new IllegalStateException(
                        "This should never happen: Illegal raster mode behavior.");
            }
            return true;
        }

        /**
         * Commands not listed are ignored. For resolution and sizes, a null or empty value becomes
         * null, while offset, compression and transparency parse the value directly.
         */
        public void pclCommand(PCLCommandName command, String value, byte[] data)
            throws IOException {

            switch (command) {
                case SOURCE_TRANSPARENCY_MODE:
                    handleSourceTransparencyMode(value);
                    break;
                case RASTER_GRAPHICS_RESOLUTION:
                    // A null value falls back to 75 dpi in handleRasterResolution.
                    handleRasterResolution(
                        (value != null && !value.isEmpty())
                        ? PCLValues.parseInt(value) : null);
                    break;
                case DESTINATION_RASTER_WIDTH:
                    PCLRasterManager.this.setDestinationWidth(
                        (value != null && !value.isEmpty()
                            ? PCLValues.parseDouble(value) : null));
                    break;
                case DESTINATION_RASTER_HEIGHT:
                    PCLRasterManager.this.setDestinationHeight(
                        (value != null && !value.isEmpty()
                            ? PCLValues.parseDouble(value) : null));
                    break;
                case SOURCE_RASTER_HEIGHT:
                    PCLRasterManager.this.setRasterHeight(
                        (value != null && !value.isEmpty() ? PCLValues.parseInt(value) : null));
                    break;
                case SOURCE_RASTER_WIDTH:
                    PCLRasterManager.this.setRasterWidth(
                        (value != null && !value.isEmpty() ? PCLValues.parseInt(value) : null));
                    break;
                case START_RASTER_GRAPHICS:
                    handleRasterGraphics(value);
                    break;
                case END_RASTER_GRAPHICS:
                    PCLRasterManager.this.endRaster();
                    break;
                case RASTER_Y_OFFSET:
                    PCLRasterManager.this.incrementOffset(PCLValues.parseInt(value));
                    break;
                case COMPRESSION_METHOD:
                    PCLRasterManager.this.setCompressionMethod(PCLValues.parseInt(value));
                    break;
                case TRANSFER_RASTER_DATA_BY_PLANE:
                    PCLRasterManager.this.rasterDataPlane(data);
                    break;
                case TRANSFER_RASTER_DATA_BY_ROW_BLOCK:
                    PCLRasterManager.this.rasterDataByRowOrBlock(data);
                    break;
            }
        }

        /**
         * If startRaster returns early for a zero source size, every later data command tries
         * again here and returns again.
         */
        private void startRasterIfNeeded() throws PCLException {
            if (!PCLRasterManager.this.isRasterMode()) {
                handleRasterGraphics("0");
            }
        }

        private void handleRasterGraphics(String value) throws PCLException {
            PCLRasterScalingMode scalingStrategy;
            PCLRasterPositioningMode positioningStrategy;

            // Mode 0 and 2 place the image at the left boundary, 1 and 3 at the cursor; 0 and 1
            // scale by resolution, 2 and 3 by destination size.
            switch (PCLValues.parseInt(value)) {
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
                    throw new PCLDataException(
                        "Unknown Start raster graphics mode: " + value);
            }

            // The palette active at this moment sets the encoding for the whole block.
            PCLPalette activePalette = mPaletteManager.getActivePalette();
            PCLRasterManager.this.startRaster(activePalette, scalingStrategy, positioningStrategy);
        }

        /**
         * A resolution outside the allowed set is logged but still applied; 400 gives a warning
         * and 72 / 400 = 0.18 points per dot.
         */
        private void handleRasterResolution(Integer value) throws PCLException {
            // allowed values: 75, 100, 150, 200, 300, 600
            int resolution = (value != null) ? value : DEFAULT_RESOLUTION;
            if (!PCLRasterManager.ALLOWED_RASTER_RESOLUTIONS.contains(resolution)) {
                PCLRasterManager.mLog.warn(
                    String.format("Raster resolution %d is not allowed, allowed: %s", resolution,
                        PCLRasterManager.ALLOWED_RASTER_RESOLUTIONS));
            }
            PCLRasterManager.this.setRasterResolution(resolution);
        }

        /**
         * Values other than 0 and 1 leave the transparency flag unchanged.
         */
        private void handleSourceTransparencyMode(String value) throws PCLException {
            int transparencyMode = PCLValues.parseInt(value);
            switch (transparencyMode) {
                case 0:
                    PCLRasterManager.this.setSourceTransparency(true);
                    break;
                case 1:
                    PCLRasterManager.this.setSourceTransparency(false);
                    break;
            }
        }
    }
}
