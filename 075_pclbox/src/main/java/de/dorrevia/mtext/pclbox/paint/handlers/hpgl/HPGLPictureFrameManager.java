/*
 * Keeps the HPGL picture frame (a rectangle in PCL points), an optional plot size in inches and a
 * rotation angle, and derives from them the current transform that maps plotter units onto the
 * page. PCL commands for page geometry, frame size, frame anchor and plot size, and the HPGL
 * commands IP, IR, SC and RO, arrive through the inner PartialRawHandler. That handler updates the
 * fields, recomputes the transform and sets P1 and P2 in the scale manager. init must supply the
 * collaborators before any method that uses the pen, transform, scale, fill type or parent link.
 * getState and setState copy the four fields to and from a map under the public keys.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.layout.PCLPageSize;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLTransformManager;
import de.dorrevia.mtext.pclbox.raw.PCLCommandName;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;
import de.dorrevia.mtext.pclbox.util.PCLValues;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage the HPGL and PCL picture frame, the HPGL plot size, the transform
 * needed to paint HPGL elements into the HPGL plot rectangle and the P1 and P2 points
 * whose values depend on the HPGL plot rect.
 * <p>
 * Inner HPGL transforms and translations (e. g. SC or IP) are managed by the
 * HPGLScaleManager.
 */
final
class HPGLPictureFrameManager
implements PCLPartialStateManager
{
    /**
     * Map key for a clone of the frame rectangle, read back by setState as a Rectangle2D.
     */
    public static final String KEY_HPGL_PICTURE_FRAME = "hpglPictureFrame";

    /**
     * Map keys for the plot size in inches, stored as Double; a value of 0 means the frame's own
     * width or height.
     */
    public static final String KEY_HPGL_PLOT_WIDTH_INCHES = "hpglPlotWidthInches";
    public static final String KEY_HPGL_PLOT_HEIGHT_INCHES = "hpglPlotHeightInches";

    /**
     * Map key for the rotation angle, stored as Integer.
     */
    public static final String KEY_ROTATION_ANGLE = "rotationAngle";

    /**
     * getHPGLPlotRect compares each plot dimension with this value; only an exact 0 falls back to
     * the frame size, so any other value, negative ones included, is taken as inches.
     */
    private static final double HPGL_PLOT_SIZE_DEFAULT_PLACEHOLDER = 0;

    /**
     * Handles different incoming PCL objects and modifies the picture frames and its transformations.
     *
     * It may contain partial states which have to be stored; these are
     * contained directly in the manager. The state and the handler are
     * not separated to make it easier to visualize the overall state of
     * the HPGL picture frame.
     */
    public final PartialRawHandler mPartialRawHandler;

    /**
     * Collaborators stay null until init is called; resetHPGLPictureFrame, every transform update
     * and every handler call dereference them.
     */
    private HPGLParentLink mParentLink;
    private PCLTransformManager mTransformManager;
    private HPGLPenManager mPenManager;
    private HPGLScaleManager mScaleManager;
    private HPGLFillTypeManager mFillTypeManager;

    /**
     * The current HPGL picture frame in PCL logical coordinates (Points).
     */
    private Rectangle2D mHPGLPictureFrame;

    /** HPGLPlotWidth and HPGLPlotHeight in inches; if (0.0, 0.0) then use the
     * HPGLPictureFrame size. */
    private double mHPGLPlotWidthInches;
    private double mHPGLPlotHeightInches;

    /**
     * The current rotation angle (0, 90, 180 or 270).
     */
    private int mRotationAngle;


    /**
     * The frame starts as an empty rectangle at the origin, and both plot sizes and the angle
     * start at 0; no transform is set until a reset, a frame change or setState.
     */
    public
    HPGLPictureFrameManager()
    {
        mPartialRawHandler = new PartialRawHandler();
        mHPGLPictureFrame = new Rectangle2D.Double();
    }

    /**
     * Only the modified print environment and the debug environment are supported; any other state
     * type throws. The frame is cloned so that later changes to this manager's rectangle do not
     * alter the returned map.
     */
    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType)
    {
        if (stateType == PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT ||
            stateType == PCLStateful.PCLStateType.DEBUG_ENVIRONMENT)
        {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put(KEY_HPGL_PICTURE_FRAME, (Rectangle2D) mHPGLPictureFrame.clone());
            state.put(KEY_HPGL_PLOT_WIDTH_INCHES, mHPGLPlotWidthInches);
            state.put(KEY_HPGL_PLOT_HEIGHT_INCHES, mHPGLPlotHeightInches);
            state.put(KEY_ROTATION_ANGLE, mRotationAngle);
            return state;
        }
        else
        {
            throw new IllegalArgumentException("Not implemented yet.");
        }
    }

    /**
     * Each key is optional, and a missing key keeps the current value. Values must have the types
     * getState stores, or the casts fail. The angle is not checked here; an unsupported value
     * makes updateCurrentTransform throw IllegalStateException. Only the transform is recomputed:
     * the pen is not moved and P1 and P2 are not reset.
     */
    @Override
    public void setState(Map<String, Object> state) throws IOException
    {
        if (state.containsKey(KEY_HPGL_PICTURE_FRAME))
            mHPGLPictureFrame.setFrame((Rectangle2D) state.get(KEY_HPGL_PICTURE_FRAME));

        if (state.containsKey(KEY_HPGL_PLOT_WIDTH_INCHES))
            mHPGLPlotWidthInches = ((Double) state.get(KEY_HPGL_PLOT_WIDTH_INCHES)).doubleValue();

        if (state.containsKey(KEY_HPGL_PLOT_HEIGHT_INCHES))
            mHPGLPlotHeightInches = ((Double) state.get(KEY_HPGL_PLOT_HEIGHT_INCHES)).doubleValue();

        if (state.containsKey(KEY_ROTATION_ANGLE))
            mRotationAngle = ((Integer) state.get(KEY_ROTATION_ANGLE)).intValue();

        updateCurrentTransform();
    }

    /**
     * Must be called before any other method except the constructor, getState and getHPGLPlotRect.
     */
    public
    void init(HPGLParentLink parentLink,
              PCLTransformManager transformManager,
              HPGLPenManager penManager,
              HPGLScaleManager scaleManager,
              HPGLFillTypeManager fillTypeManager)
    {
        mParentLink = parentLink;
        mTransformManager = transformManager;
        mPenManager = penManager;
        mScaleManager = scaleManager;
        mFillTypeManager = fillTypeManager;
    }

    /**
     * Reset the picture frame to full size using the current page layout,
     * reset the plot size to the corresponding values and initialize
     * the picture frame transform.
     */
    public
    void resetHPGLPictureFrame()
    throws IOException
    {
        // The frame spans the full logical page width and the physical page height, less the
        // default HPGL margin at the top and at the bottom. For example, a 792-point page with a
        // 36-point margin gives y = 36 and height 720.
        PCLPageSize.PCLPageBoundaries borders = mParentLink.getPageLayoutResolver().getPageBoundaries();
        mHPGLPictureFrame.setFrame(borders.mMarginSideLogicalPage,
                                   borders.mMarginDefaultHPGLPictureFrame,
                                   borders.mLogicalPageWidth,
                                   borders.mPhysicalPageHeight - 2 * borders.mMarginDefaultHPGLPictureFrame);
        mHPGLPlotWidthInches = 0.0;    //= HPGLPictureFrame width
        mHPGLPlotHeightInches = 0.0;   //= HPGLPictureFrame height
        mRotationAngle = 0;            //plot coords = picture frame coords
        // Moves the pen to the frame corner and recomputes P1 and P2 from the new plot rectangle.
        doPictureFrameUpdated();
    }

    /**
     * The steps must run in this order: the pen position and the P1/P2 conversion both go through
     * the current transform, so that transform has to be rebuilt first.
     */
    private
    void doPictureFrameUpdated()
    throws IOException
    {
        updateCurrentTransform();

        //move the pen to the picture frame corner; this needs the
        //current transform updated above
        mPenManager.setPenPositionAbsolute(mHPGLPictureFrame.getMinX(),
                                           mHPGLPictureFrame.getMinY());

        resetP1AndP2();
    }

    /**
     * The current picture frame transform depends on the picture frame, the
     * plot size and on the rotation angle. Thus it has to be recalculated
     * if one of these parameters changes.
     */
    public
    void updateCurrentTransform()
    throws IOException
    {
        //Changing the current transform would disturb the absolute pen position,
        //so it has to be saved here.
        Point2D currentPos = mPenManager.getPenPositionAbsolute();

        // The scale 0.07086614173228346 equals 72/1016 points per plotter unit. Each angle puts
        // the plotter origin at a different frame corner: 0 at (minX, maxY), 90 at (maxX, maxY),
        // 180 at (maxX, minY) and 270 at (minX, minY). At angle 0, plotter point (1016, 0) maps to
        // (minX + 72, maxY).
        switch (mRotationAngle)
        {
            case 0:
                //scale plotter units to points and change direction of y axis
                mTransformManager.setCurrentTransform(
                    new AffineTransform(0.07086614173228346, 0,
                        0, -0.07086614173228346,
                        mHPGLPictureFrame.getMinX(),
                        mHPGLPictureFrame.getMaxY()));
                break;
            // Here x' = maxX - s*y and y' = maxY - s*x, so plotter x runs up the right edge;
            // plotter (1016, 0) maps to (maxX, maxY - 72).
            case 90:
                mTransformManager.setCurrentTransform(
                    new AffineTransform(0, -0.07086614173228346,
                        -0.07086614173228346, 0,
                        mHPGLPictureFrame.getMaxX(),
                        mHPGLPictureFrame.getMaxY()));
                break;
            // Here x' = maxX - s*x and y' = minY + s*y, so plotter (1016, 0) maps to (maxX - 72,
            // minY).
            case 180:
                mTransformManager.setCurrentTransform(
                    new AffineTransform(-0.07086614173228346, 0,
                        0, 0.07086614173228346,
                        mHPGLPictureFrame.getMaxX(),
                        mHPGLPictureFrame.getMinY()));
                break;
            // Here x' = minX + s*y and y' = minY + s*x, so plotter (1016, 0) maps to (minX, minY +
            // 72).
            case 270:
                mTransformManager.setCurrentTransform(
                    new AffineTransform(0, 0.07086614173228346,
                        0.07086614173228346, 0,
                        mHPGLPictureFrame.getMinX(),
                        mHPGLPictureFrame.getMinY()));
                break;
            // Reached only through setState; setRotationAngle and RO check the angle first.
            default:
                throw new IllegalStateException(String.format("Illegal rotation angle: %s", mRotationAngle));
        }

        // Writes the saved position back under the new transform.
        mPenManager.setPenPositionAbsolute(currentPos.getX(), currentPos.getY());
    }

    /**
     * Maps the plot rectangle from points into plotter units with the inverse transform and uses
     * the bounding box's corners as P1 (minimum) and P2 (maximum). At angle 0, a 720-point-wide
     * plot rectangle becomes 10160 plotter units wide.
     */
    public
    void resetP1AndP2()
    throws IOException
    {
        Rectangle2D plotRectPlotterCoords = transformRect(mTransformManager.getCurrentTransformInverse(),
                                                          getHPGLPlotRect());
        mScaleManager.setP1AndP2(plotRectPlotterCoords.getMinX(),
                                 plotRectPlotterCoords.getMinY(),
                                 plotRectPlotterCoords.getMaxX(),
                                 plotRectPlotterCoords.getMaxY());
    }

    /**
     * Each dimension is the plot size in inches times 72, or the frame's dimension when the stored
     * size is 0; for example, 8 inches gives 576 points. The rectangle always starts at the
     * frame's x and y, so a plot size larger than the frame extends past it.
     */
    public
    Rectangle2D getHPGLPlotRect()
    {
        double resolvedPlotWidth;
        double resolvedPlotHeight;

        if (mHPGLPlotWidthInches != HPGL_PLOT_SIZE_DEFAULT_PLACEHOLDER)
            resolvedPlotWidth = mHPGLPlotWidthInches * 72.0;
        else
            resolvedPlotWidth = mHPGLPictureFrame.getWidth();

        if (mHPGLPlotHeightInches != HPGL_PLOT_SIZE_DEFAULT_PLACEHOLDER)
            resolvedPlotHeight = mHPGLPlotHeightInches * 72.0;
        else
            resolvedPlotHeight = mHPGLPictureFrame.getHeight();

        return new Rectangle2D.Double(mHPGLPictureFrame.getX(),
                                      mHPGLPictureFrame.getY(),
                                      resolvedPlotWidth,
                                      resolvedPlotHeight);
    }

    /**
     * Rejects angles other than 0, 90, 180 and 270, rebuilds the transform, then asks the
     * transform manager to repaint transform and clipping. P1 and P2 are left as they were.
     */
    public
    void setRotationAngle(int newRotationAngle)
    throws IOException
    {
        if (!isRotationAngleValid(newRotationAngle))
            throw new IllegalArgumentException(String.format("Illegal rotation angle: %s", newRotationAngle));

        mRotationAngle = newRotationAngle;
        updateCurrentTransform();
        mTransformManager.tryPaintCurrentTransformAndClipping();    //repaint inside the new rect
    }

    /**
     * Returns the axis-aligned bounds of the transformed shape; for transforms that rotate by
     * multiples of 90 degrees, these match the transformed rectangle exactly.
     */
    private static
    Rectangle2D transformRect(AffineTransform transform,
                              Rectangle2D rect)
    {
        return transform.createTransformedShape(rect).getBounds2D();
    }

    private
    boolean isRotationAngleValid(int angle)
    {
        return angle == 0 || angle == 90 || angle == 180 || angle == 270;
    }

    /**
     * Handles different incoming PCL and HPGL commands which apply to the picture frame,
     * the scaling or the rotation angle.
     */
    public final
    class PartialRawHandler
    {
        /**
         * Private, so only the enclosing manager creates the single instance held in
         * mPartialRawHandler.
         */
        private
        PartialRawHandler()
        {
        }

        /**
         * intermediate carries the command's numeric value as text; data is not read. Command
         * names not listed are ignored.
         */
        public
        void pclCommand(PCLCommandName name,
                        String intermediate,
                        byte[] data)
        throws IOException
        {
            switch (name)
            {
                // Any change to page geometry rebuilds the frame from the new page boundaries and
                // resets the plot size and the rotation.
                case PAGE_SIZE:
                case PAGE_LENGTH:
                case PAGE_ORIENTATION:
                    resetHPGLPictureFrame();
                    break;
                case HORIZONTAL_PICTURE_FRAME_SIZE_DECIPOINTS:
                    handleHorizontalPictureFrameSizeDecipoints(intermediate);
                    break;
                case VERTICAL_PICTURE_FRAME_SIZE_DECIPOINTS:
                    handleVerticalPictureFrameSizeDecipoints(intermediate);
                    break;
                case PICTURE_FRAME_ANCHOR_POINT:
                    handlePictureFrameAnchorPoint(intermediate);
                    break;
                case HPGL_PLOT_HORIZONTAL_SIZE:
                    handleHPGLPlotHorizontalSize(intermediate);
                    break;
                case HPGL_PLOT_VERTICAL_SIZE:
                    handleHPGLPlotVerticalSize(intermediate);
                    break;
                default:
                    break;
            }
        }

        private
        void handleHorizontalPictureFrameSizeDecipoints(String intermediate)
        throws IOException
        {
            // Converts decipoints to points; for example, 7200 gives 720 points (10 inches). The
            // frame's position and height are kept.
            double newLogicalWidth = PCLValues.parseDouble(intermediate) / 10.0;
            mHPGLPictureFrame.setRect(mHPGLPictureFrame.getX(),
                                      mHPGLPictureFrame.getY(),
                                      newLogicalWidth,
                                      mHPGLPictureFrame.getHeight());
            doPictureFrameUpdated();
        }

        private
        void handleVerticalPictureFrameSizeDecipoints(String intermediate)
        throws IOException
        {
            double newLogicalHeight = PCLValues.parseDouble(intermediate) / 10.0;
            mHPGLPictureFrame.setRect(mHPGLPictureFrame.getX(),
                                      mHPGLPictureFrame.getY(),
                                      mHPGLPictureFrame.getWidth(),
                                      newLogicalHeight);
            doPictureFrameUpdated();
        }

        private
        void handlePictureFrameAnchorPoint(String intermediate)
        throws IOException
        {
            // The anchor is taken from the current cursor position, not from intermediate; the
            // frame size is kept.
            Point2D cursor = mParentLink.getPositionManager().getCursorAbsolute();
            mHPGLPictureFrame.setRect(cursor.getX(),
                                      cursor.getY(),
                                      mHPGLPictureFrame.getWidth(),
                                      mHPGLPictureFrame.getHeight());
            doPictureFrameUpdated();
        }

        private
        void handleHPGLPlotHorizontalSize(String intermediate)
        throws IOException
        {
            // Only stores the value; the transform does not depend on plot size, and P1 and P2
            // change only at the next resetP1AndP2, for example a frame change or IP without
            // parameters.
            mHPGLPlotWidthInches = PCLValues.parseDouble(intermediate);
        }

        private
        void handleHPGLPlotVerticalSize(String intermediate)
        throws IOException
        {
            mHPGLPlotHeightInches = PCLValues.parseDouble(intermediate);
        }

        /**
         * Dispatches on the two-letter HPGL mnemonic; IW and unknown commands are ignored.
         */
        public
        void hpglCommand(String command, List<byte[]> parameters)
        throws IOException
        {
            switch (command)
            {
                case "IP":
                    //plotter coords here = current coords
                    handleInputP1AndP2(parameters);
                    //Setting RO, SC, IP or IR does not change the current pen position
                    break;
                case "IR":
                    //plotter coords here = current coords
                    handleInputRelativeP1AndP2(parameters);
                    break;
                case "SC":
                    handleScale(parameters);
                    break;
                case "RO":
                    handleRotateCoordinateSystem(parameters);
                    break;
                case "IW":
                    //not implemented
                    break;
                default:
                    break;
            }
        }

        private
        void handleInputP1AndP2(List<byte[]> parameterList)
        throws IOException
        {
            // With fewer than two parameters, P1 and P2 return to the plot rectangle's corners.
            // With two or three, only P1 is set and a third value is ignored. With four or more,
            // both points are set in plotter units as given.
            if (parameterList.size() < 2)
            {
                resetP1AndP2();
            }
            else
            {
                double p1x = HPGLParameters.parseDouble(parameterList.get(0));
                double p1y = HPGLParameters.parseDouble(parameterList.get(1));

                if (parameterList.size() < 4)
                {
                    mScaleManager.setP1(p1x, p1y);
                }
                else
                {
                    double p2x = HPGLParameters.parseDouble(parameterList.get(2));
                    double p2y = HPGLParameters.parseDouble(parameterList.get(3));
                    mScaleManager.setP1AndP2(p1x, p1y, p2x, p2y);
                }
            }
        }

        private
        void handleInputRelativeP1AndP2(List<byte[]> parameterList)
        throws IOException
        {
            double p1x;
            double p1y;
            double p2x;
            double p2y;

            // Computed before the parameter check and used only when parameters are present.
            Rectangle2D plotRectPlotterCoords = transformRect(mTransformManager.getCurrentTransformInverse(),
                                                              getHPGLPlotRect());

            if (parameterList.size() < 2)
            {
                resetP1AndP2();
            }
            else
            {
                // IR values are percentages of the plot rectangle's size in plotter units and are
                // not offset by its minimum corner; for a width of 10160 units, 25 gives p1x =
                // 2540.
                p1x = HPGLParameters.parseDouble(parameterList.get(0)) * plotRectPlotterCoords.getWidth() / 100;
                p1y = HPGLParameters.parseDouble(parameterList.get(1)) * plotRectPlotterCoords.getHeight() / 100;

                if (parameterList.size() < 4)
                {
                    mScaleManager.setP1(p1x, p1y);
                }
                else
                {
                    p2x = HPGLParameters.parseDouble(parameterList.get(2)) * plotRectPlotterCoords.getWidth() / 100;
                    p2y = HPGLParameters.parseDouble(parameterList.get(3)) * plotRectPlotterCoords.getHeight() / 100;
                    mScaleManager.setP1AndP2(p1x, p1y, p2x, p2y);
                }
            }
        }

        /**
         * Fewer than four parameters turns scaling off. Otherwise indices 0 to 3 hold x-min,
         * x-max, y-min and y-max, index 4 holds the type (default 0), and for type 1 indices 5 and
         * 6 hold left and bottom (default 50 each).
         */
        private
        void handleScale(List<byte[]> parameterList)
        throws IOException
        {
            boolean isScaleRelative = parameterList.size() >= 4;
            // The fill type manager is told before the type is parsed, so an invalid type still
            // leaves the relative flag set to true.
            mFillTypeManager.setScaleRelative(isScaleRelative);

            if (!isScaleRelative)
            {
                mScaleManager.setNoScaling();
                return;
            }

            int scaleType = HPGLParameters.parseInt(HPGLParameters.extract(parameterList, 4, "0"));
            double leftOrPointFactorX = HPGLParameters.parseDouble(parameterList.get(0));
            double bottomOrPointFactorY = HPGLParameters.parseDouble(parameterList.get(2));
            double maxOrPointFactorX = HPGLParameters.parseDouble(parameterList.get(1));
            double maxOrPointFactorY = HPGLParameters.parseDouble(parameterList.get(3));

            switch (scaleType)
            {
                case 0:
                    mScaleManager.setScaleAnisotropic(leftOrPointFactorX, maxOrPointFactorX,
                                                      bottomOrPointFactorY, maxOrPointFactorY);
                    break;
                case 1:
                    double left = HPGLParameters.parseDouble(HPGLParameters.extract(parameterList, 5, "50"));
                    double bottom = HPGLParameters.parseDouble(HPGLParameters.extract(parameterList, 6, "50"));
                    mScaleManager.setScaleIsotropic(leftOrPointFactorX, maxOrPointFactorX,
                                                    bottomOrPointFactorY, maxOrPointFactorY,
                                                    left, bottom);
                    break;
                case 2:
                    mScaleManager.setScalePointFactor(leftOrPointFactorX, maxOrPointFactorX,
                                                      bottomOrPointFactorY, maxOrPointFactorY);
                    break;
                default:
                    // Types other than 0, 1 and 2 are rejected as bad data.
                    throw new PCLDataException(String.format("Invalid scale type: %s", scaleType));
            }
        }

        private
        void handleRotateCoordinateSystem(List<byte[]> parameterList)
        throws IOException
        {
            // RO without parameters means angle 0. Unsupported angles leave the state unchanged;
            // valid ones rebuild the transform and trigger a repaint, but P1 and P2 are not reset
            // here.
            int newRotationAngle =  HPGLParameters.parseInt(HPGLParameters.extract(parameterList, 0, "0"));
            if (!isRotationAngleValid(newRotationAngle))
            {
                //unsupported angles are ignored
                return;
            }
            setRotationAngle(newRotationAngle);
        }
    }
}
