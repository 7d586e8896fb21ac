package de.dorrevia.mtext.pclbox.paint.handlers.pcl;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.layout.PCLPageSize;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLTransformManager;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages the current cursor position. Also currently manages the printer transformation. This manager handles also the
 * state required to rotate the print with respect to the physical page.
 * <p>
 * <b>Note</b>: Because the PCL coordinate system is always the logical page, a manipulation of the transformation may
 * effect the coordinate system. This may lead to unexpected behavior if not handled correctly.
 */
public final class PCLPositionManager implements PCLPartialStateManager {
    /**
     * These keys are shared by getState and setState. Renaming one means states saved earlier no
     * longer restore that value.
     */
    private static final String KEY_PRINT_DIRECTION = "printDirection";
    private static final String KEY_TOP_MARGIN = "topMargin";
    private static final String KEY_LEFT_MARGIN = "leftMargin";
    private static final String KEY_BOTTOM_MARGIN = "bottomMargin";
    private static final String KEY_RIGHT_MARGIN = "rightMargin";
    
    private static final String KEY_PCL_UNIT = "pclUnit";
    private static final String KEY_CURSOR = "cursor";
    private static final String KEY_CURSOR_STACK = "cursorStack";
    private static final String KEY_COLUMN_WIDTH = "columnWidth";
    private static final String KEY_ROW_HEIGHT = "rowHeight";

    private static final int INDEX_TOP = 0;
    private static final int INDEX_LEFT = 1;
    private static final int INDEX_BOTTOM = 2;
    private static final int INDEX_RIGHT = 3;

    private static final int STACK_SIZE_CURSOR_POSITION = 20;
    
    private static final double DEFAULT_VERTICAL_MARGIN = 36.0;
    private static final double DEFAULT_HORIZONTAL_MARGIN = 0.0;
    /**
     * The cast avoids integer division, which would give 0. 72 / 300 = 0.24 points per unit, i.e.
     * 300 units per inch.
     */
    private static final double DEFAULT_PCL_UNIT = ((double) 72) / 300;

    private static final Set<Integer> LINE_SPACING_ALLOWED_LPI
            = new HashSet<>(Arrays.asList(1, 2, 3, 4, 6, 8, 12, 16, 24, 48));

    private static final Set<Integer> UNIT_OF_MEASURE_ALLOWED_DPI
            = new HashSet<>(Arrays.asList(96, 100, 120, 144, 150, 160, 180, 200, 225, 240, 288, 300, 360, 400,
            450, 480, 600, 720, 800, 900, 1200, 1440, 1800, 2400, 3600, 7200));
    
    @FunctionalInterface
    public interface TransformUpdateListener {
        /**
         * Call-back called, when the print transformation changes.
         *
         * @throws IOException in case of IO issues
         */
        void transformUpdated() throws IOException;
    }
    
    private PCLPageLayout.PCLPageLayoutResolver mPageLayoutResolver;
    private PCLTransformManager mTransformManager;
    private PCLPatternManager mPatternManager;

    private int mPrintDirection;

    private TransformUpdateListener mTransformUpdateListener;
    
    private double[] mMargins = new double[4];
    private double mPCLUnit;
    private Point2D mCursor = new Point2D.Double();
    private Deque<Point2D> mCursorStack = new ArrayDeque<>();
    private double mColumnWidth;
    private double mRowHeight;

    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType pType) {
        if ((pType == PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT) ||
                (pType == PCLStateful.PCLStateType.DEBUG_ENVIRONMENT)) {
            Map<String, Object> state = new LinkedHashMap<>();

            state.put(KEY_PRINT_DIRECTION, mPrintDirection);
            state.put(KEY_TOP_MARGIN, mMargins[INDEX_TOP]);
            state.put(KEY_LEFT_MARGIN, mMargins[INDEX_LEFT]);
            state.put(KEY_BOTTOM_MARGIN, mMargins[INDEX_BOTTOM]);
            state.put(KEY_RIGHT_MARGIN, mMargins[INDEX_RIGHT]);
            
            state.put(KEY_PCL_UNIT, mPCLUnit);

            // The cursor and cursor stack are only part of the debug state, as copies. A modified
            // print environment restored through setState keeps the cursor it already has.
            if (pType == PCLStateful.PCLStateType.DEBUG_ENVIRONMENT) {
                state.put(KEY_CURSOR, mCursor.clone());
                state.put(KEY_CURSOR_STACK, new ArrayDeque<>(mCursorStack));
            }
            state.put(KEY_COLUMN_WIDTH, mColumnWidth);
            state.put(KEY_ROW_HEIGHT, mRowHeight);

            return state;
        } else {
            // TODO implement
            throw new IllegalArgumentException("Not implemented yet.");
        }
    }

    @Override
    public void setState(Map<String, Object> pState) throws IOException {
        if (pState.containsKey(KEY_PRINT_DIRECTION)) {
            mPrintDirection = (int) pState.get(KEY_PRINT_DIRECTION);
        }

        if (pState.containsKey(KEY_TOP_MARGIN)) {
            mMargins[INDEX_TOP] = (double) pState.get(KEY_TOP_MARGIN);
        }
        if (pState.containsKey(KEY_LEFT_MARGIN)) {
            mMargins[INDEX_LEFT] = (double) pState.get(KEY_LEFT_MARGIN);
        }
        if (pState.containsKey(KEY_BOTTOM_MARGIN)) {
            mMargins[INDEX_BOTTOM] = (double) pState.get(KEY_BOTTOM_MARGIN);
        }
        if (pState.containsKey(KEY_RIGHT_MARGIN)) {
            mMargins[INDEX_RIGHT] = (double) pState.get(KEY_RIGHT_MARGIN);
        }
        
        if (pState.containsKey(KEY_PCL_UNIT)) {
            mPCLUnit = (double) pState.get(KEY_PCL_UNIT);
        }

        if (pState.containsKey(KEY_CURSOR)) {
            // Cursor and stack are copied so later moves do not change the map they came from.
            mCursor = (Point2D) ((Point2D) pState.get(KEY_CURSOR)).clone();
        }
        if (pState.containsKey(KEY_CURSOR_STACK)) {
            mCursorStack = new ArrayDeque<Point2D>((Deque<Point2D>) pState.get(KEY_CURSOR_STACK));
        }

        if (pState.containsKey(KEY_COLUMN_WIDTH)) {
            mColumnWidth = (double) pState.get(KEY_COLUMN_WIDTH);
        }
        if (pState.containsKey(KEY_ROW_HEIGHT)) {
            mRowHeight = (double) pState.get(KEY_ROW_HEIGHT);
        }
        
        // The transform is rebuilt from the restored direction and margins, and the listener
        // fires. The margins are taken as stored, not rotated. Each value must have the type
        // getState put in: an Integer for the direction, Doubles otherwise. Any other type throws
        // ClassCastException.
        updateCurrentTransform();
    }

    /**
     * Initializes and resets this manager to the default values.
     *
     * @param pPageLayoutResolver   page layout resolver to be used.
     * @param pPatternManager       PCL pattern manager to be used
     * @param pTransformManager     transform manager to be used
     * @param pTransformUpdateListener    call-back listener
     * @throws IOException in case of IO issues
     */
    public void init(PCLPageLayout.PCLPageLayoutResolver pPageLayoutResolver,
                     PCLPatternManager pPatternManager, PCLTransformManager pTransformManager,
                     TransformUpdateListener pTransformUpdateListener) throws IOException {
        // The collaborators must be assigned before reset, because reset already uses the
        // transform, pattern manager, layout resolver and listener.
        mPageLayoutResolver = pPageLayoutResolver;
        mPatternManager = pPatternManager;
        mTransformManager = pTransformManager;
        mTransformUpdateListener = pTransformUpdateListener;
        reset();
    }

    /**
     * Reset this manager, i.e. note that this call the call-back updating the {@link AffineTransform}.
     *
     * @throws IOException in case of IO issues
     */
    public void reset() throws IOException {
        // 10 motion units of 1/120 inch give 6 points per column. 6 lines per inch give 12 points
        // per row.
        mColumnWidth = 10.0 * 72.0 / 120;
        mRowHeight = 72.0 / 6.0;
        
        mPrintDirection = 0;
        
        mMargins[INDEX_TOP] = DEFAULT_VERTICAL_MARGIN;
        mMargins[INDEX_LEFT] = DEFAULT_HORIZONTAL_MARGIN;
        mMargins[INDEX_BOTTOM] = DEFAULT_VERTICAL_MARGIN;
        mMargins[INDEX_RIGHT] = DEFAULT_HORIZONTAL_MARGIN;
        
        mPCLUnit = DEFAULT_PCL_UNIT;

        // This runs under the transform still in effect, and updateCurrentTransform then preserves
        // that absolute point. The cursor therefore ends at page origin (0, 0), not at the logical
        // origin.
        setCursorAbsolute(0.0, 0.0);
        mCursorStack.clear();

        updateCurrentTransform();
    }

    /**
     * Returns the bounds of the logical page.
     * 
     * @return logical page bounds
     */
    public Rectangle2D getLogicalPageBounds() {
        PCLPageSize.PCLPageBoundaries boundaries = mPageLayoutResolver.getPageBoundaries();
        switch (mPrintDirection) {
            case 0:
            case 180:
                // In 0 and 180 the bounds start at minus the top margin, because the logical
                // origin is placed at the top margin. The cursor can therefore reach the area
                // above it. In 90 and 270 the bounds start at 0.
                return new Rectangle2D.Double(0.0, -mMargins[INDEX_TOP],
                                              boundaries.mLogicalPageWidth, boundaries.mMaximumLogicalPageLength);
                
            case 90:
            case 270:
                return new Rectangle2D.Double(0.0, 0.0, boundaries.mMaximumLogicalPageLength,
                                              boundaries.mLogicalPageWidth);
            default:
                // this should not happen
                throw new IllegalStateException("Illegal print direction.");
        }
    }

    /**
     * Returns the cursor in the logical PCL page coordinates. This coordinate system is <b>unchanged</b> with respect
     * to the physical page layout and thus the label orientation.
     * 
     * @return cursor position
     */
    public Point2D getCursor() {
        // Returns a copy, so callers cannot move the cursor through it.
        return new Point2D.Double(mCursor.getX(), mCursor.getY());
    }

    /**
     * Returns the cursor's x-position in logical PCL page coordinates. This coordinate system is <b>unchanged</b> with
     * respect to the physical page layout and thus the label orientation.
     * @return x-position of the cursor
     */
    public double getCursorX() {
        return mCursor.getX();
    }

    /**
     * Returns the cursor's y-position in logical PCL page coordinates. This coordinate system is <b>unchanged</b> with
     * respect to the physical page layout and thus the label orientation.
     * @return y-position of the cursor
     */
    public double getCursorY() {
        return mCursor.getY();
    }

    /**
     * Sets the cursor in the logical PCL page coordinates. This coordinate system is <b>unchanged</b> with respect to
     * the physical page layout and thus the label orientation.
     * 
     * @param pX cursor x-position
     * @param pY cursor y-position
     */
    public void setCursor(double pX, double pY) {
        // Logical coordinates are stored directly, with no transform applied. Use
        // setCursorAbsolute for page coordinates.
        mCursor.setLocation(pX, pY);
    }

    /**
     * Returns the cursor's absolute position, i.e. transform the cursor 'back' to the original Java2D page coordinates.
     * 
     * @return absolute cursor position
     */
    public Point2D getCursorAbsolute() {
        return mTransformManager.transformPoint(mCursor, null);
    }

    /**
     * Sets the cursor using absolute page coordinates, i.e. transform the given coordinates to logical PCL coordinates.
     * 
     * @param pX absolute cursor x-position
     * @param pY absolute cursor y-position
     */
    public void setCursorAbsolute(double pX, double pY) {
        mCursor.setLocation(pX, pY);
        mTransformManager.inverseTransformPoint(mCursor, mCursor);
    }

    /**
     * Pushes the current cursor position on the stack.
     */
    public void pushCursor() {
        if (mCursorStack.size() >= STACK_SIZE_CURSOR_POSITION) {
            // pushes beyond the stack limit are silently ignored
            return;
        }

        // Positions are stored in absolute page coordinates, so a pop after a print direction or
        // margin change returns to the same physical spot.
        Point2D cursorPosition = getCursorAbsolute();
        mCursorStack.push(cursorPosition);
    }

    /**
     * Pops and restores the topmost position from the cursor stack.
     */
    public void popCursor() {
        if (mCursorStack.isEmpty()) {
            // nothing to restore
            return;
        }
        Point2D cursor = mCursorStack.pop();
        setCursorAbsolute(cursor.getX(), cursor.getY());
    }

    /**
     * Returns the print direction, i.e. rotation angle.
     *
     * @return print direction in degree, i.e. 0, 90, 180, or 270
     */
    public int getPrintDirection() {
        return mPrintDirection;
    }

    /**
     * Sets the print direction, i.e. the rotation angle.
     *
     * @param pValue print direction in degree of 0, 90, 180, or 270
     * @throws IOException in case of IO issues
     */
    public void setPrintDirection(int pValue) throws IOException {
        // check for illegal print direction
        if ((pValue != 0) && (pValue != 90) && (pValue != 180) && (pValue != 270)) {
            throw new PCLDataException(String.format("Illegal print direction: %s", pValue));
        }
        // The margins must be rotated before mPrintDirection is overwritten, because the rotation
        // amount is the difference from the old direction. The transform is rebuilt only after
        // both are updated.
        rotateMargins(pValue - mPrintDirection);
        mPrintDirection = pValue;
        updateCurrentTransform();
    }

    /**
     * Rotates the margins for the given angle.
     *
     * @param pAngle difference angle in degree; must a multiple of 90.
     */
    private void rotateMargins(int pAngle) {
        if ((pAngle % 90) != 0) {
            throw new IllegalArgumentException("Invalid angle difference. This should be already caught.");
        }

        // Normalises the angle difference to 0..3 quarter turns, also for negative differences.
        // For example, going from 270 to 0 gives -270, so -3 % 4 = -3, then (-3 + 4) % 4 = 1.
        int numQuadrants = ((pAngle / 90) % 4 + 4) % 4;

        double[] tmpMargins = mMargins.clone();
        for (int i = 0; i < 4; ++i) {
            // Each quarter turn shifts every margin one slot along the index order top, left,
            // bottom, right. With one quarter, top takes the old left, left takes the old bottom,
            // bottom takes the old right and right takes the old top. This relies on the INDEX_
            // constants keeping that cyclic order.
            mMargins[i] = tmpMargins[(i + numQuadrants) % 4];
        }
    }

    /**
     * Returns the top margin.
     *
     * @return top margin in points
     */
    public double getTopMargin() {
        return mMargins[INDEX_TOP];
    }

    /**
     * Sets the top margin in points.
     *
     * @param pValue margin in points
     * @throws IOException in case of IO issues
     */
    public void setTopMargin(double pValue) throws IOException {
        // Setting the top margin also resets the bottom margin to its 36 point default.
        mMargins[INDEX_TOP] = pValue;
        mMargins[INDEX_BOTTOM] = DEFAULT_VERTICAL_MARGIN;
        updateCurrentTransform();
    }

    /**
     * Returns the current PCL unit, i.e. the PCL units used to interpret point coordinates.
     *
     * @return size of one PCL unit in points, i.e. a coordinate in PCL units is multiplied by PCL unit to get the
     * logical PCL page position
     */
    public double getPCLUnit() {
        return mPCLUnit;
    }

    public void setPCLUnit(double pPCLUnit) {
        // Not validated, and the transform is not updated. Only later moves in PCL units use the
        // new value.
        mPCLUnit = pPCLUnit;
    }

    /**
     * Note that the column width is given in points.
     *
     * @return width in 1 column.
     */
    public double getColumnWidth() {
        return mColumnWidth;
    }

    /**
     * Sets the width of one column.
     *
     * @param pColumnWidth column width in points
     */
    public void setColumnWidth(double pColumnWidth) {
        mColumnWidth = pColumnWidth;
    }

    /**
     * Note that the row height is given in points.
     *
     * @return height in 1 row.
     */
    public double getRowHeight() {
        return mRowHeight;
    }

    /**
     * Sets the height of row.
     *
     * @param pRowHeight row height in points
     */
    public void setRowHeight(double pRowHeight) {
        mRowHeight = pRowHeight;
    }

    /**
     * Updates the transform based on rotation angle and updates the pattern transformation.
     *
     * Note: Because the PCL coordinate system is the logical page and a modification of the transform may effect the
     * coordinate system. This may lead to unexpected behavior when not handle correctly. We use the absolute page
     * coordinates as the anchor coordinate system to preserve the print state as good as possible.
     */
    void updateCurrentTransform() throws IOException {
        // get current pattern transformation
        AffineTransform patternAdditionalTransform = mPatternManager.getPatternAdditionalTransform();
        if (patternAdditionalTransform != null) {
            // we need to have the current print state including the user patterns; that's the current transform
            patternAdditionalTransform.preConcatenate(mTransformManager.getCurrentTransform());
        }

        //store local backup of the logical cursor
        Point2D currentPositionBackup = getCursorAbsolute();

        PCLPageSize.PCLPageBoundaries boundaries = mPageLayoutResolver.getPageBoundaries();
        switch (mPrintDirection) {
            case 0:
                // Logical (x, y) maps to page (x + side margin, y + top margin), so the logical
                // origin sits at the top margin.
                mTransformManager.setCurrentTransform(new AffineTransform(1.0, 0.0, 0.0, 1.0,
                                                                          boundaries.mMarginSideLogicalPage,
                                                                          mMargins[INDEX_TOP]));
                break;
            case 90:
                // Logical (x, y) maps to page (y + side margin + top margin, page height -
                // top/bottom margin - x), so logical x runs upward on the page.
                mTransformManager.setCurrentTransform(new AffineTransform(0.0, -1.0, 1.0, 0.0,
                                                                          boundaries.mMarginSideLogicalPage
                                                                                            + mMargins[INDEX_TOP],
                                                                          boundaries.mPhysicalPageHeight
                                                                                  - boundaries.mMarginTopBottomLogicalPage));
                break;
            case 180:
                // A half turn: both axes are flipped around the opposite corner of the logical
                // page, inset by the side margin and the top margin.
                mTransformManager.setCurrentTransform(new AffineTransform(-1.0, 0.0, 0.0, -1.0,
                        boundaries.mPhysicalPageWidth - boundaries.mMarginSideLogicalPage,
                        boundaries.mPhysicalPageHeight - mMargins[INDEX_TOP]));
                break;
            case 270:
                // Logical (x, y) maps to page (page width - side margin - top margin - y, x +
                // top/bottom margin).
                mTransformManager.setCurrentTransform(new AffineTransform(0.0, 1.0, -1.0, 0.0,
                        boundaries.mPhysicalPageWidth - boundaries.mMarginSideLogicalPage - mMargins[INDEX_TOP],
                        boundaries.mMarginTopBottomLogicalPage));
                break;
            default:
                // this should not happen
                throw new IllegalStateException("Illegal print direction.");
        }

        // reset the cursor according to the new transform
        setCursorAbsolute(currentPositionBackup.getX(), currentPositionBackup.getY());

        if (patternAdditionalTransform != null) {
            // The pattern transform was taken into absolute page space with the old transform.
            // Applying the inverse of the new transform brings it back into the new logical space,
            // so the pattern keeps its place on the page.
            patternAdditionalTransform.preConcatenate(mTransformManager.getCurrentTransformInverse());
            if (mPatternManager.isPatternRotatedWithPrintDirection()) {
                // Drops the rotation and scale part and keeps only the offset. The pattern then
                // follows the new print direction instead of keeping its page orientation.
                patternAdditionalTransform.setToTranslation(patternAdditionalTransform.getTranslateX(),
                                                            patternAdditionalTransform.getTranslateY());
            }
            mPatternManager.setPatternAdditionalTransform(patternAdditionalTransform);
        }

        // Called last, so the listener sees the new transform, cursor and pattern transform
        // together. It is called without a null check, so init must provide a listener.
        mTransformUpdateListener.transformUpdated();
    }
    
    /**
     * If the cursor would exceed the logical page bounds, it is clamped to them.
     */
    public void moveCursorToLogicalPageIfNecessary() {
        // clip the cursor position to the printable boundaries of the logical page
        Rectangle2D boundaries = getLogicalPageBounds();

        // Clamps each coordinate first to the maximum and then to the minimum. With direction 0, a
        // y above the page is set to minus the top margin.
        double x = Math.max(Math.min(mCursor.getX(), boundaries.getMaxX()), boundaries.getMinX());
        double y = Math.max(Math.min(mCursor.getY(), boundaries.getMaxY()), boundaries.getMinY());

        mCursor.setLocation(x, y);
    }

    public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();

    public final class PartialRawHandler {
        /**
         * Only this manager creates the handler; it works on the enclosing manager's state.
         */
        private PartialRawHandler() {
        }

        public void pclCommand(PCLCommandName pCommandName, String pCommandData, byte[] pBinaryData)
                throws IOException
        {
            // Commands not listed are ignored here, so every command can be offered to this
            // manager.
            switch (pCommandName) {
                case TOP_MARGIN:
                    handleTopMargin(pCommandData);
                    break;
                case VERTICAL_MOTION_INDEX:
                    handleVerticalMotionIndex(pCommandData);
                    break;
                case LINE_SPACING:
                    handleLineSpacing(pCommandData);
                    break;
                case PRINT_DIRECTION:
                    handlePrintDirection(pCommandData);
                    break;
                case HORIZONTAL_CURSOR_POSITIONING_COLUMNS:
                    handleHorizontalCursorPositioningColumns(pCommandData);
                    break;
                case HORIZONTAL_CURSOR_POSITIONING_DECIPOINTS:
                    handleHorizontalCursorPositioningDecipoints(pCommandData);
                    break;
                case VERTICAL_CURSOR_POSITIONING_ROWS:
                    handleVerticalCursorPositioningRows(pCommandData);
                    break;
                case VERTICAL_CURSOR_POSITIONING_DECIPOINTS:
                    handleVerticalCursorPositioningDecipoints(pCommandData);
                    break;
                case UNIT_OF_MEASURE:
                    handleUnitOfMeasure(pCommandData);
                    break;
                case HORIZONTAL_MOTION_INDEX:
                    handleHorizontalMotionIndex(pCommandData);
                    break;
                case HORIZONTAL_CURSOR_POSITIONING_PCL_UNITS:
                    handleHorizontalCursorPositioningPCLUnits(pCommandData);
                    break;
                case VERTICAL_CURSOR_POSITIONING_PCL_UNITS:
                    handleVerticalCursorPositioningPCLUnits(pCommandData);
                    break;
                case PUSH_POP_CURSOR_POSITION:
                    handlePushPopCursorPosition(pCommandData);
                    break;
                default:
                    // this command is not handled in this manager
                    break;
            }
        }

        private void handlePrintDirection(String pCommandData) throws IOException {
            int printDirection = PCLValues.parseInt(pCommandData);
            // Unlike setPrintDirection, which throws PCLDataException, a bad value coming from a
            // command is ignored here.
            if ((printDirection != 0) && (printDirection != 90) && (printDirection != 180) && (printDirection != 270)) {
                 // ignore this command
                return;
            }
            setPrintDirection(printDirection);
        }

        private void handleHorizontalMotionIndex(String pCommandData) throws PCLException {
            //convert 1/120 inch to points
            setColumnWidth(PCLValues.parseDouble(pCommandData) * 72.0 / 120.0);
        }

        private void handleVerticalMotionIndex(String pCommandData) throws PCLException {
            //convert 1/48 inch to points
            setRowHeight(PCLValues.parseDouble(pCommandData) * 72.0 / 48.0);
        }

        private void handleLineSpacing(String pCommandData) throws PCLException {
            int lpi = PCLValues.parseInt(pCommandData);
            if (LINE_SPACING_ALLOWED_LPI.contains(lpi)) {
                // Only the listed lines-per-inch values are accepted; others leave the row height
                // unchanged. 6 gives 12 points.
                setRowHeight(72.0 / lpi);
            }
        }

        private void handleUnitOfMeasure(String pCommandData) throws PCLException {
            //compute PCL unit from DPI
            int dpi = PCLValues.parseInt(pCommandData);
            if (UNIT_OF_MEASURE_ALLOWED_DPI.contains(dpi)) {
                // Values outside the allowed set leave the unit unchanged. 600 gives 0.12 points
                // per unit.
                setPCLUnit(72.0 / dpi);
            }
        }

        private void handleTopMargin(String pCommandData) throws PCLException, IOException {
            double height = getRowHeight();
            if (height != 0.0) {
                // The value is in rows. At 12 points per row, 3 gives a 36 point top margin. The
                // command is skipped while the row height is 0.
                setTopMargin(PCLValues.parseDouble(pCommandData) * height);
            }
        }

        private void handleHorizontalCursorPositioningColumns(String pCommandData) throws PCLException {
            double width = getColumnWidth();

            // A leading sign makes the move relative to the current position, otherwise the value
            // is absolute. The same rule applies to all cursor positioning commands below.
            if (PCLValues.startsWithSign(pCommandData)) {
                PCLPositionManager.this.setCursor(getCursorX() + PCLValues.parseDouble(pCommandData) * width,
                        getCursorY());
            } else {
                // Column 10 at the default 6 point column width gives x = 60 points.
                PCLPositionManager.this.setCursor(PCLValues.parseDouble(pCommandData) * width, getCursorY());
            }
        }

        private void handleHorizontalCursorPositioningDecipoints(String pCommandData) throws PCLException
        {
            if (PCLValues.startsWithSign(pCommandData)) {
                PCLPositionManager.this.setCursor(getCursorX() + PCLValues.parseDouble(pCommandData) / 10.0,
                        getCursorY());
            } else {
                // Decipoints are tenths of a point: 720 gives 72 points.
                PCLPositionManager.this.setCursor(PCLValues.parseDouble(pCommandData) / 10.0, getCursorY());
            }
        }

        private void handleHorizontalCursorPositioningPCLUnits(String pCommandData) throws PCLException {
            //convert number from PCL unit to point
            if (PCLValues.startsWithSign(pCommandData)) {
                PCLPositionManager.this.setCursor(getCursorX() + PCLValues.parseDouble(pCommandData) * getPCLUnit(),
                        getCursorY());
            } else {
                // At the default 0.24 points per unit, 300 units give 72 points.
                PCLPositionManager.this.setCursor(PCLValues.parseDouble(pCommandData) * getPCLUnit(), getCursorY());
            }
        }

        private void handleVerticalCursorPositioningRows(String pCommandData) throws PCLException {
            double height = PCLPositionManager.this.getRowHeight();

            if (PCLValues.startsWithSign(pCommandData)) {
                PCLPositionManager.this.setCursor(getCursorX(),
                        getCursorY() + PCLValues.parseDouble(pCommandData) * height);
            } else {
                PCLPositionManager.this.setCursor(getCursorX(),
                        PCLValues.parseDouble(pCommandData) * height + (height * 0.75));
            }
        }

        private void handleVerticalCursorPositioningDecipoints(String pCommandData) throws PCLException {
            if (PCLValues.startsWithSign(pCommandData)) {
                PCLPositionManager.this.setCursor(getCursorX(), getCursorY() + PCLValues.parseDouble(pCommandData) / 10);
            } else {
                PCLPositionManager.this.setCursor(getCursorX(), PCLValues.parseDouble(pCommandData) / 10);
            }
        }

        private void handleVerticalCursorPositioningPCLUnits(String pCommandData) throws PCLException {
            //convert number from PCL unit to point
            if (PCLValues.startsWithSign(pCommandData)) {
                PCLPositionManager.this.setCursor(getCursorX(),
                        getCursorY() + PCLValues.parseDouble(pCommandData) * getPCLUnit());
            } else {
                PCLPositionManager.this.setCursor(getCursorX(), PCLValues.parseDouble(pCommandData) * getPCLUnit());
            }
        }

        private void handlePushPopCursorPosition(String pCommandData) throws PCLException {
            int num = PCLValues.parseInt(pCommandData);
            // 0 pushes and 1 pops; any other value is ignored.
            switch (num) {
                case 0:
                    PCLPositionManager.this.pushCursor();
                    break;
                case 1:
                    PCLPositionManager.this.popCursor();
                    break;
                default:
                    break;
            }
        }
    }
}
