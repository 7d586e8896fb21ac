/*
 * Holds the HP-GL anchor points P1 and P2 in plotter coordinates and the active scaling mode with
 * its parameters. From these it derives an affine transform from user units to plotter units,
 * together with its inverse. Each setter and setState writes the fields and then calls
 * updateTransforms, so both transforms always match the current points and parameters. getState
 * and setState save and restore the points and the nested parameter map, and the transforms are
 * rebuilt on restore rather than stored.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The scale manager for HP-GL including the P1 and P2 anchor points and the scaling parameters.
 *
 * P1 and P2 origin points are in plotter coordinates (scale aware).
 * Scale transforms have source in user space (not scale independent) and targets the plotter coordinate system.
 */
public final class HPGLScaleManager implements PCLPartialStateManager {
    public static final String KEY_P1_PLOTTER_COORDS = "p1PlotterCoords";
    public static final String KEY_P2_PLOTTER_COORDS = "p2PlotterCoords";
    public static final String KEY_SCALE_PARAMETERS = "scaleParameters";
    public static final String KEY_TRANSFORM_USER_TO_PLOT = "transformUserToPlot";

    /**
     * Starts at the origin and P2 starts at (1,1), so the default target rectangle is 1 by 1 with
     * non-zero sides.
     */
    private Point2D             mP1PlotterCoords = new Point2D.Double(0.0, 0.0);
    private Point2D             mP2PlotterCoords = new Point2D.Double(1.0, 1.0);
    private HPGLScaleParameters mScaleParameters = new HPGLScaleParameters();
    /**
     * The identity start value matches the NO_SCALING default of mScaleParameters, so the
     * transforms are valid before any setter runs.
     */
    private AffineTransform     mTransformUserToPlot = new AffineTransform();
    private AffineTransform     mTransformPlotToUser = new AffineTransform();

    @Override
    public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
        if(stateType!=PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT &&
                stateType!=PCLStateful.PCLStateType.DEBUG_ENVIRONMENT) {
            throw new IllegalArgumentException("Not implemented yet.");
        }
        Map<String,Object> state = new LinkedHashMap<String,Object>();
        state.put(KEY_P1_PLOTTER_COORDS,mP1PlotterCoords.clone());
        state.put(KEY_P2_PLOTTER_COORDS,mP2PlotterCoords.clone());
        state.put(KEY_SCALE_PARAMETERS,mScaleParameters.getState(stateType));
        return state;
    }

    @Override
    public void setState(Map<String, Object> state) throws IOException {
        if(state.containsKey(KEY_P1_PLOTTER_COORDS)) {
            mP1PlotterCoords.setLocation((Point2D)state.get(KEY_P1_PLOTTER_COORDS));
        }
        if(state.containsKey(KEY_P2_PLOTTER_COORDS)) {
            mP2PlotterCoords.setLocation((Point2D)state.get(KEY_P2_PLOTTER_COORDS));
        }
        if(state.containsKey(KEY_SCALE_PARAMETERS)) {
            mScaleParameters.setState((Map<String,Object>)state.get(KEY_SCALE_PARAMETERS));
        }
        updateTransforms();
    }


    public void init() {
    }

    /**
     * Returns a copy, so callers can compose onto it without changing the stored transform.
     */
    public AffineTransform getTransformUserToPlot() {
        return new AffineTransform(mTransformUserToPlot);
    }

    public AffineTransform getTransformPlotToUser() {
        return new AffineTransform(mTransformPlotToUser);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Modifying the P1 and P2 anchor points
    // -----------------------------------------------------------------------------------------------------------------

    public void setP1(double xP1,double yP1) {
        // Shifts P2 by the same offset as P1 so the P1-to-P2 vector is kept. This must run before
        // P1 is overwritten because it reads the old P1. Example: P1 (0,0), P2 (100,50),
        // setP1(10,10) gives P2 (110,60).
        mP2PlotterCoords.setLocation(xP1-mP1PlotterCoords.getX()+mP2PlotterCoords.getX(),
                                     yP1-mP1PlotterCoords.getY()+mP2PlotterCoords.getY());
        mP1PlotterCoords.setLocation(xP1,yP1);

        updateTransforms();
    }

    public void setP1AndP2(double xP1,double yP1,double xP2,double yP2) {
        // Equal coordinates are nudged by one unit so the target rectangle never has zero width or
        // height, which would give a zero scale and a non-invertible transform. Example:
        // (0,0,0,10) stores P2 as (1,10).
        if(xP2==xP1) xP2 += 1.0;
        if(yP2==yP1) yP2 += 1.0;
        mP1PlotterCoords.setLocation(xP1,yP1);
        mP2PlotterCoords.setLocation(xP2,yP2);
        updateTransforms();
    }

    public double getP1P2Distance() {
        return mP1PlotterCoords.distance(mP2PlotterCoords);
    }

    public Point2D getP1P2Vector() {
        return new Point2D.Double(mP2PlotterCoords.getX()-mP1PlotterCoords.getX(),
                                  mP2PlotterCoords.getY()-mP1PlotterCoords.getY());
    }

    /**
     * Determines the size of one X unit in plotter points of the current user coordinate system.
     * @return         the size of one X unit in plotter points of the current user coordinate system.
     */
    public double getUserUnitXInPlotterUnits() {
        // Takes the length of the image of the user x unit vector, which is the first matrix
        // column (scaleX, shearY). Example: anisotropic user x range 0..10 mapped onto a P1-P2
        // width of 1000 gives 100.
        return Point2D.distance(0.0,0.0,mTransformUserToPlot.getScaleX(),mTransformUserToPlot.getShearY());
    }


    // -----------------------------------------------------------------------------------------------------------------
    // Setting scaling parameters
    // -----------------------------------------------------------------------------------------------------------------

    public void setNoScaling() {
        // Zeroes every parameter so saved state does not carry stale values from an earlier mode.
        mScaleParameters.mType = HPGLScaleType.NO_SCALING;
        mScaleParameters.mMinX = 0.0;
        mScaleParameters.mMaxX = 0.0;
        mScaleParameters.mMinY = 0.0;
        mScaleParameters.mMaxY = 0.0;
        mScaleParameters.mLeft = 0.0;
        mScaleParameters.mBottom = 0.0;
        mScaleParameters.mPointFactorX = 0.0;
        mScaleParameters.mPointFactorY = 0.0;
        updateTransforms();
    }

    public void setScaleAnisotropic(double minX,double maxX,double minY,double maxY) {
        mScaleParameters.mType = HPGLScaleType.ANISOTROPIC;
        mScaleParameters.mMinX = minX;
        mScaleParameters.mMaxX = maxX;
        // A zero-width source range would divide by zero in updateTransforms, so the maximum is
        // pushed one unit past the minimum.
        if(mScaleParameters.mMaxX==mScaleParameters.mMinX) mScaleParameters.mMaxX += 1.0;
        mScaleParameters.mMinY = minY;
        mScaleParameters.mMaxY = maxY;
        if(mScaleParameters.mMaxY==mScaleParameters.mMinY) mScaleParameters.mMaxY += 1.0;
        mScaleParameters.mPointFactorX = 0.0;
        mScaleParameters.mPointFactorY = 0.0;
        // Left and bottom are used only in isotropic mode and are zeroed here.
        mScaleParameters.mLeft = 0.0;
        mScaleParameters.mBottom = 0.0;
        updateTransforms();
    }

    public void setScaleIsotropic(double minX,double maxX,double minY,double maxY,double referPoint1,double referPoint2) {
        mScaleParameters.mType = HPGLScaleType.ISOTROPIC;
        mScaleParameters.mMinX = minX;
        mScaleParameters.mMaxX = maxX;
        if(mScaleParameters.mMaxX==mScaleParameters.mMinX) mScaleParameters.mMaxX += 1.0;
        mScaleParameters.mMinY = minY;
        mScaleParameters.mMaxY = maxY;
        if(mScaleParameters.mMaxY==mScaleParameters.mMinY) mScaleParameters.mMaxY += 1.0;
        mScaleParameters.mPointFactorX = 0.0;
        mScaleParameters.mPointFactorY = 0.0;
        // The reference points are percentages that place the scaled source inside the leftover
        // space of the target rectangle; see the isotropic branch of updateTransforms.
        mScaleParameters.mLeft = referPoint1;
        mScaleParameters.mBottom = referPoint2;
        updateTransforms();
    }

    public void setScalePointFactor(double xOrigin,double xPointsPerUnit,double yOrigin,double yPointsPerUnit) {
        mScaleParameters.mType = HPGLScaleType.POINT_FACTOR;
        // In this mode the min fields hold the user origin and the max fields are unused.
        mScaleParameters.mMinX = xOrigin;
        mScaleParameters.mMaxX = 0.0;
        mScaleParameters.mMinY = yOrigin;
        mScaleParameters.mMaxY = 0.0;
        // A zero factor would collapse the axis and make the transform non-invertible, so 1.0 is
        // used instead.
        mScaleParameters.mPointFactorX = xPointsPerUnit!=0.0 ? xPointsPerUnit : 1.0;
        mScaleParameters.mPointFactorY = yPointsPerUnit!=0.0 ? yPointsPerUnit : 1.0;
        mScaleParameters.mLeft = 0.0;
        mScaleParameters.mBottom = 0.0;
        updateTransforms();
    }

    private void updateTransforms() {
        // Signed sizes, so a P2 left of or below P1 mirrors that axis.
        double targetRectangleWidth = mP2PlotterCoords.getX()-mP1PlotterCoords.getX();
        double targetRectangleHeight = mP2PlotterCoords.getY()-mP1PlotterCoords.getY();

        switch(mScaleParameters.mType) {
            case NO_SCALING:
                mTransformUserToPlot.setToIdentity();
                break;
            case ANISOTROPIC: {
                // Composed as translate to P1, then scale, then translate by minus min. A user
                // point is therefore shifted first and P1 is added last, so (minX,minY) lands on
                // P1 and (maxX,maxY) on P2. Example: range 0..10 on both axes, P1 (100,100), P2
                // (1100,600): user (10,10) maps to (10*100+100, 10*50+100) = (1100,600).
                mTransformUserToPlot.setToTranslation(mP1PlotterCoords.getX(),mP1PlotterCoords.getY());
                double sourceRectangleWidth = mScaleParameters.mMaxX-mScaleParameters.mMinX;
                double sourceRectangleHeight = mScaleParameters.mMaxY-mScaleParameters.mMinY;
                mTransformUserToPlot.scale(targetRectangleWidth/sourceRectangleWidth,targetRectangleHeight/sourceRectangleHeight);
                mTransformUserToPlot.translate(-mScaleParameters.mMinX,-mScaleParameters.mMinY);
                break;
            }
            case ISOTROPIC: {
                double sourceRectangleWidth = mScaleParameters.mMaxX-mScaleParameters.mMinX;
                double sourceRectangleHeight = mScaleParameters.mMaxY-mScaleParameters.mMinY;
                // The smaller axis ratio is applied to both axes so user units stay square and the
                // source fits inside the target.
                double ratio = Math.min(targetRectangleWidth/sourceRectangleWidth,targetRectangleHeight/sourceRectangleHeight);
                double adaptedSourceRectangleWidth = sourceRectangleWidth*ratio;
                double adaptedSourceRectangleHeight = sourceRectangleHeight*ratio;
                // Example: target 1000x500, source 10x10, so the ratio is min(100,50) = 50 and the
                // scaled source is 500x500. That leaves 500 spare in x and 0 in y. With left = 50
                // the x offset is 50*500/100 = 250, which centres the source horizontally.
                mTransformUserToPlot.setToTranslation(mP1PlotterCoords.getX()+mScaleParameters.mLeft*(targetRectangleWidth-adaptedSourceRectangleWidth)/100.0,
                                                      mP1PlotterCoords.getY()+mScaleParameters.mBottom*(targetRectangleHeight-adaptedSourceRectangleHeight)/100.0);
                mTransformUserToPlot.scale(ratio,ratio);
                mTransformUserToPlot.translate(-mScaleParameters.mMinX,-mScaleParameters.mMinY);
                break;
            }
            case POINT_FACTOR:
                // The user origin maps to P1, and each user unit spans the given number of plotter
                // units; P2 only takes part through setP1.
                mTransformUserToPlot.setToTranslation(mP1PlotterCoords.getX(),mP1PlotterCoords.getY());
                mTransformUserToPlot.scale(mScaleParameters.mPointFactorX, mScaleParameters.mPointFactorY);
                mTransformUserToPlot.translate(-mScaleParameters.mMinX,-mScaleParameters.mMinY);
                break;
            default:
                // Reached only if a new scale type is added without a matching case.
                throw new IllegalStateException("Corrupted code.");
        }

        // The inverse is rebuilt from a copy on every update so the two transforms stay paired. It
        // fails when a scale factor is zero, for example after setState restores equal P1 and P2
        // coordinates, which setP1AndP2 would otherwise nudge apart.
        mTransformPlotToUser.setTransform(mTransformUserToPlot);
        try {
            mTransformPlotToUser.invert();
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException("Non-invertible transform in scale parameters.");
        }
    }

    /**
     * Each value selects one branch in updateTransforms.
     */
    private enum HPGLScaleType {
        NO_SCALING,
        ANISOTROPIC,
        ISOTROPIC,
        POINT_FACTOR,
    }

    /**
     * A plain holder whose public fields are written directly by the enclosing manager; which
     * fields matter depends on mType.
     */
    private static class HPGLScaleParameters implements PCLStateful {
        public static final String KEY_TYPE = "type";
        public static final String KEY_MIN_X = "minX";
        public static final String KEY_MAX_X = "maxX";
        public static final String KEY_MIN_Y = "minY";
        public static final String KEY_MAX_Y = "maxY";
        public static final String KEY_LEFT = "left";
        public static final String KEY_BOTTOM = "bottom";
        public static final String KEY_POINT_FACTOR_X = "pointFactorX";
        public static final String KEY_POINT_FACTOR_Y = "pointFactorY";

        public HPGLScaleType mType;
        public double mMinX;
        public double mMaxX;
        public double mMinY;
        public double mMaxY;
        public double mLeft;
        public double mBottom;
        public double mPointFactorX;
        public double mPointFactorY;

        /**
         * These defaults match setNoScaling, so a new manager starts unscaled.
         */
        public HPGLScaleParameters() {
            mType = HPGLScaleType.NO_SCALING;
            mMinX = 0.0;
            mMaxX = 0.0;
            mMinY = 0.0;
            mMaxY = 0.0;
            mLeft = 0.0;
            mBottom = 0.0;
            mPointFactorX = 0.0;
            mPointFactorY = 0.0;
        }

        /**
         * The doubles are autoboxed, which is why setState casts the values back to Double.
         */
        public Map<String, Object> getState(PCLStateType stateType) {
            if(stateType!=PCLStateType.MODIFIED_PRINT_ENVIRONMENT &&
                    stateType!=PCLStateType.DEBUG_ENVIRONMENT) {
                throw new IllegalArgumentException("Not implemented yet.");
            }
            Map<String,Object> state = new LinkedHashMap<String,Object>();
            state.put(KEY_TYPE,mType);
            state.put(KEY_MIN_X,mMinX);
            state.put(KEY_MAX_X,mMaxX);
            state.put(KEY_MIN_Y,mMinY);
            state.put(KEY_MAX_Y,mMaxY);
            state.put(KEY_LEFT,mLeft);
            state.put(KEY_BOTTOM,mBottom);
            state.put(KEY_POINT_FACTOR_X,mPointFactorX);
            state.put(KEY_POINT_FACTOR_Y,mPointFactorY);
            return state;
        }

        /**
         * As in the outer setState, absent keys are kept. Values are cast and unboxed, so a null
         * or non-Double value for a numeric key throws at runtime. This setState does not rebuild
         * the transforms; the enclosing setState calls updateTransforms afterwards.
         */
        public void setState(Map<String, Object> state) throws IOException {
            if(state.containsKey(KEY_TYPE)) {
                mType = (HPGLScaleType)state.get(KEY_TYPE);
            }
            if(state.containsKey(KEY_MIN_X)) {
                mMinX = (Double)state.get(KEY_MIN_X);
            }
            if(state.containsKey(KEY_MAX_X)) {
                mMaxX = (Double)state.get(KEY_MAX_X);
            }
            if(state.containsKey(KEY_MIN_Y)) {
                mMinY = (Double)state.get(KEY_MIN_Y);
            }
            if(state.containsKey(KEY_MAX_Y)) {
                mMaxY = (Double)state.get(KEY_MAX_Y);
            }
            if(state.containsKey(KEY_LEFT)) {
                mLeft = (Double)state.get(KEY_LEFT);
            }
            if(state.containsKey(KEY_BOTTOM)) {
                mBottom = (Double)state.get(KEY_BOTTOM);
            }
            if(state.containsKey(KEY_POINT_FACTOR_X)) {
                mPointFactorX = (Double)state.get(KEY_POINT_FACTOR_X);
            }
            if(state.containsKey(KEY_POINT_FACTOR_Y)) {
                mPointFactorY = (Double)state.get(KEY_POINT_FACTOR_Y);
            }
        }
    }

}
