package de.dorrevia.mtext.pclbox.paint.handlers.pcl;

import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the rectangle size set by PCL commands and fills that rectangle at the cursor with the
 * selected pattern.
 */
final class PCLRectangleManager implements PCLPartialStateManager {
    /**
     * The state key of the rectangle width.
     */
    public static final String KEY_RECTANGLE_WIDTH = "rectangleWidth";

    /**
     * The state key of the rectangle height.
     */
    public static final String KEY_RECTANGLE_HEIGHT = "rectangleHeight";

    /** The raw handler. */
    public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();

    private PCLPositionManager mPositionManager;
    private PCLPatternManager mPatternManager;

    /** The context to fill areas */
    private PCLBoxPainter mPainter;

    /**
     * The current rectangle's width.
     */
    private double mRectangleWidth;

    /**
     * The current rectangle's height.
     */
    private double mRectangleHeight;

    /**
     * Both managers must be set before size commands in PCL units or fill commands are handled.
     */
    public void init(PCLPositionManager positionManager, PCLPatternManager patternManager) {
        mPositionManager = positionManager;
        mPatternManager = patternManager;
    }

    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
        // Only these two state types are supported; any other type throws IllegalArgumentException
        // instead of returning an empty map.
        if (stateType != PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT &&
                stateType != PCLStateful.PCLStateType.DEBUG_ENVIRONMENT) {
            throw new IllegalArgumentException("Not implemented yet.");
        }

        // A LinkedHashMap keeps the width before the height when the state is listed.
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put(KEY_RECTANGLE_WIDTH, mRectangleWidth);
        result.put(KEY_RECTANGLE_HEIGHT, mRectangleHeight);

        return result;
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException {
        // Keys missing from the map leave the current size unchanged. A value that is not a Double
        // fails the cast, and a null value fails on unboxing.
        if (state.containsKey(KEY_RECTANGLE_WIDTH)) {
            mRectangleWidth = (Double) state.get(KEY_RECTANGLE_WIDTH);
        }
        if (state.containsKey(KEY_RECTANGLE_HEIGHT)) {
            mRectangleHeight = (Double) state.get(KEY_RECTANGLE_HEIGHT);
        }
    }

    /**
     * After a reset, a fill without new size commands uses a zero width and height.
     */
    public void reset() {
        mRectangleWidth = 0;
        mRectangleHeight = 0;
    }

    public void setPainter(PCLBoxPainter painter) {
        mPainter = painter;
    }

    /**
     * The rectangle starts at the current cursor position and uses the last width and height set.
     * init and setPainter must have been called first.
     */
    public void fillRectangularArea(PCLBoxPainter.PCLBoxPaint paint) throws IOException {
        // Fill the current rectangle at the current cursor position
        Rectangle2D.Double rectangle = new Rectangle2D.Double(mPositionManager.getCursorX(),
                                                              mPositionManager.getCursorY(),
                                                              mRectangleWidth,
                                                              mRectangleHeight);

        mPainter.fill(rectangle, paint);
    }

    /**
     * The partial raw handler.
     */
    public final class PartialRawHandler {

        private PartialRawHandler() {
        }

        /**
         * Interpret and handle a PCL command.
         * @param command The command to interpret
         * @param value The command's value
         * @param data The command's data
         * @throws java.io.IOException If something went wrong.
         */
        public void pclCommand(PCLCommandName command, String value, byte[] data) throws IOException {
            switch (command) {
                case HORIZONTAL_RECTANGLE_SIZE_DECIPOINTS:
                    handleHorizontalRectangleSizeDecipoints(value);
                    break;
                case HORIZONTAL_RECTANGLE_SIZE_PCL_UNITS:
                    handleHorizontalRectangleSizePCLUnits(value);
                    break;
                case VERTICAL_RECTANGLE_SIZE_DECIPOINTS:
                    handleVerticalRectangleSizeDecipoints(value);
                    break;
                case VERTICAL_RECTANGLE_SIZE_PCL_UNITS:
                    handleVerticalRectangleSizePCLUnits(value);
                    break;
                case FILL_RECTANGULAR_AREA:
                    handleFillRectangularArea(value);
                    break;
                // Commands that do not concern rectangles are ignored.
                default:
                    break;
            }
        }

        /**
         * Handle the horizontal rectangle size in decipoints.
         *
         * @param value The command value
         * @throws de.dorrevia.mtext.pclbox.exceptions.PCLException If the rectangle width is not valid
         */
        private void handleHorizontalRectangleSizeDecipoints(String value) throws PCLException {
            // Decipoint values are divided by ten, so a value of 720 stores a width of 72.0;
            // fractional values are kept.
            mRectangleWidth = PCLValues.parseDouble(value) / 10;
        }

        /**
         * Handle the horizontal rectangle size in PCL units.
         *
         * @param value The command value
         * @throws de.dorrevia.mtext.pclbox.exceptions.PCLException If the rectangle width is not valid
         */
        private void handleHorizontalRectangleSizePCLUnits(String value) throws PCLException {
            // The width is scaled by the PCL unit in effect when this command arrives; a later
            // unit change does not rescale a size already stored.
            mRectangleWidth = PCLValues.parseDouble(value) * mPositionManager.getPCLUnit();
        }

        /**
         * Handle the vertical rectangle size in decipoints.
         *
         * @param value The command value
         * @throws de.dorrevia.mtext.pclbox.exceptions.PCLException If the rectangle height is not valid
         */
        private void handleVerticalRectangleSizeDecipoints(String value) throws PCLException {
            mRectangleHeight = PCLValues.parseDouble(value) / 10;
        }

        /**
         * Handle the vertical rectangle size in PCL units.
         *
         * @param value The command value
         * @throws de.dorrevia.mtext.pclbox.exceptions.PCLException If the rectangle height is not valid
         */
        private void handleVerticalRectangleSizePCLUnits(String value) throws PCLException {
            mRectangleHeight = PCLValues.parseDouble(value) * mPositionManager.getPCLUnit();
        }

        /**
         * Handle the fill rectangular area command.
         */
        private void handleFillRectangularArea(String value) throws IOException {
            int patternType = PCLValues.parseInt(value);
            // Pattern type 5 is replaced by the pattern type the pattern manager currently holds
            // before the paint is looked up.
            if (patternType == 5) {
                // The user selects the current pattern
                patternType = mPatternManager.getPatternType();
            }
            PCLBoxPainter.PCLBoxPaint paint = mPatternManager.getPaint(patternType);
            fillRectangularArea(paint);
        }
    }
}
