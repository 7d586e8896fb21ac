package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.hpgl.paint.HPGLHatchPaint;
import de.dorrevia.mtext.pclbox.paint.hpgl.paint.HPGLRasterFill;
import de.dorrevia.mtext.pclbox.paint.hpgl.paint.HPGLRasterFillPaint;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLColorPaint;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLCrossHatchPatterns;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLPattern;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLPatternPaint;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLShadingPaint;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Holds all state related to HPGL Fill Type commands and resolves fill types
 * into Paint objects on request.
 *
 * <p>In general this handler resolves fill type commands into proxy Paint
 * objects.
 *
 * <ul>
 * <li>If a hatch fill type is selected, an HPGLHatchPaint is returned who does
 * compute the real geometries for the hatch filling computed from the target
 * shape's bounding box.</li>
 * <li>If a cross hatch fill type is selected, the same logic applies as for
 * hatch fill type, but with two overlapping pattern transforms.</li>
 * <li>If a PCL5 shading fill type is selected, a PCLShadingPaint is returned.</li>
 * <li>If a user defined fill type is selected, an HPGLRasterFillPaint is returned
 * for a defined HPGL raster fill, else a PCLColorPaint.</li>
 * <li>If a PCL5 predefined crosshatch pattern is selected, a PCLPatternPaint is returned.</li>
 * <li>If a PCL5 predefined user pattern is selected, a PCLPatternPaint is
 * returned.</li>
 * </ul>
 */
final class HPGLFillTypeManager implements PCLPartialStateManager {
	// Modified print environment
	public static final String KEY_IS_TRANSPARENT="isTransparent";
	public static final String KEY_FILL_TYPE="fillType";
	public static final String KEY_HATCH_LINE_SPACING="hatchLineSpacing";
	public static final String KEY_HATCH_ANGLE="hatchAngle";
	public static final String KEY_IS_HATCH_LINE_SPACING_RELATIVE="isHatchLineSpacingRelative";
	public static final String KEY_CROSS_HATCH_LINE_SPACING="crossHatchLineSpacing";
	public static final String KEY_CROSS_HATCH_ANGLE="crossHatchAngle";
	public static final String KEY_IS_CROSS_HATCH_LINE_SPACING_RELATIVE="isCrossHatchLineSpacingRelative";
	public static final String KEY_SHADING_PATTERN_ID="shadingPatternID";
	public static final String KEY_PCL_CROSS_HATCH_PATTERN_ID="pclCrossHatchPatternID";
	public static final String KEY_PCL_USER_PATTERN_ID="pclUserPatternID";
	public static final String KEY_HPGL_RASTER_FILL_INDEX="hpglRasterFillIndex";
	public static final String KEY_USE_CURRENT_PEN_IN_HPGL_RASTER_FILL="useCurrentPenInHPGLRasterFill";
	public static final String KEY_ANCHOR_CORNER="anchorCorner";
	public static final String KEY_IS_ANCHOR_CORNER_RELATIVE="isAnchorCornerRelative";
	public static final String KEY_IS_SCALE_RELATIVE="isScaleRelative";



    // Solid fill with the current pen color
    public static final int TYPE_SOLID_BLACK = 1; 	// or solid black, same
    public static final int TYPE_SOLID_BLACK_2 = 2; // or solid black, same
    public static final int TYPE_HATCHED = 3;		// Hatched fill
    public static final int TYPE_CROSS_HATCHED = 4;	// Cross hatched fill

    // PCL5 shading and HPGL user defined fill types
    public static final int TYPE_SHADING = 10;		// PCL5 shading fill
    public static final int TYPE_USER_DEFINED = 11;	// User defined fill using an HPGL raster fill

	// PCL5 fill types which cause special behaviours of Paint resolution, basically "extended solid fill" types
	public static final int TYPE_PCL_CROSS_HATCH_PATTERN = 21; // PCL5 cross hatch patterns
	public static final int TYPE_PCL_USER_PATTERN = 22; // PCL5 predefined user patterns

	/**
	 * A shared empty path, so the line style stroke for hatch lines can be built without a real
	 * outline.
	 */
	private static final Shape MOCK_PATH = new Path2D.Double();

    /**
     * The constructor is private, so only this manager creates its handler. Its commands always
     * act on this instance.
     */
    public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();

    // Dependencies
	private HPGLParentLink mParentLink;
    private HPGLPenManager mPenManager;
    private HPGLScaleManager mScaleManager;
    private HPGLLineStyleManager mLineStyleManager;

    // HPGL raster fill definitions
    private final Map<Integer, HPGLRasterFill> mHPGLRasterFills = new LinkedHashMap<>();

    /**
     * If false, all colors used for this fill are mixed with pixels
     * already present in the background before.
     */
    private boolean mIsTransparent;

    /**
     * Current fill type.
     */
    private int mFillType;

    /**
     * This is the hatch line spacing used with TYPE_HATCHED fills
     * and has a default equal to 1% of the used P1..P2 distance.
     */
    private double mHatchLineSpacing;

    /**
     * This is the hatch angle used with TYPE_HATCHED fills
     * and has a default of 0°.
     */
    private double mHatchAngle;

    /**
     * If true, the current hatch line spacing value is relative to
     * the coordinate system at the time it was set.
     */
    private boolean mIsHatchLineSpacingRelative;

    /**
     * This is the cross hatch line spacing used with TYPE_CROSS_HATCHED fills
     * and has a default equal to 1% of the used P1..P2 distance.
     */
    private double mCrossHatchLineSpacing;

    /**
     * This is the cross hatch angle used with TYPE_CROSS_HATCHED fills
     * and has a default of 0°.
     */
    private double mCrossHatchAngle;

    /**
     * If true, the current cross hatch line spacing value is relative to
     * the coordinate system at the time it was set.
     */
    private boolean mIsCrossHatchLineSpacingRelative;

    /**
     * Shading Pattern ID.
     */
    private int mShadingPatternID;

	/**
	 * PCL cross hatch pattern ID.
	 */
	private int mPCLCrossHatchPatternID;

	/**
	 * PCL user pattern ID.
	 */
	private int mPCLUserPatternID;

    /**
     * HPGL raster fill index for fill type 11.
     */
    private int mHPGLRasterFillIndex;

    /**
     * If true, use current pen in HPGL raster fill applying.
     */
    private boolean mUseCurrentPenInHPGLRasterFill;

    /**
     * This is the point specified by 'AC' HPGL command.
     * It specifies the anchor corner for the following fill parameters.
     */
    private Point2D mAnchorCorner = new Point2D.Double();

    /**
     * If true, the current anchor corner value is relative to
     * the coordinate system at the time it was set.
     */
    private boolean mIsAnchorCornerRelative;

    /**
     * If true, the current scale is relative to
     * the coordinate system at the time this flag was set.
     */
    private boolean mIsScaleRelative;

	/**
	 * Retrieves the current value of this component's state in the context of
	 * the provided state type.
	 *
	 * @param stateType The desired state type.
	 * @return Component's state.
	 */
	@Override
	public Map<String, Object> getState(PCLStateful.PCLStateType stateType) {
		// Only these two state types are served; any other type fails fast.
		if(stateType != PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT && stateType != PCLStateful.PCLStateType.DEBUG_ENVIRONMENT) {
			throw new IllegalArgumentException("Not implemented yet.");
		}

		final Map<String, Object> state = new LinkedHashMap<>();
		state.put(KEY_IS_TRANSPARENT, mIsTransparent);
		state.put(KEY_FILL_TYPE, mFillType);
		state.put(KEY_HATCH_LINE_SPACING, mHatchLineSpacing);
		state.put(KEY_HATCH_ANGLE, mHatchAngle);
		state.put(KEY_IS_HATCH_LINE_SPACING_RELATIVE, mIsHatchLineSpacingRelative);
		state.put(KEY_CROSS_HATCH_LINE_SPACING, mCrossHatchLineSpacing);
		state.put(KEY_CROSS_HATCH_ANGLE, mCrossHatchAngle);
		state.put(KEY_IS_CROSS_HATCH_LINE_SPACING_RELATIVE, mIsCrossHatchLineSpacingRelative);
		state.put(KEY_SHADING_PATTERN_ID, mShadingPatternID);
		state.put(KEY_PCL_CROSS_HATCH_PATTERN_ID, mPCLCrossHatchPatternID);
		state.put(KEY_PCL_USER_PATTERN_ID, mPCLUserPatternID);
		state.put(KEY_HPGL_RASTER_FILL_INDEX, mHPGLRasterFillIndex);
		state.put(KEY_USE_CURRENT_PEN_IN_HPGL_RASTER_FILL, mUseCurrentPenInHPGLRasterFill);
		// A clone, so callers of the state map cannot move the live anchor corner.
		state.put(KEY_ANCHOR_CORNER, mAnchorCorner.clone());
		state.put(KEY_IS_ANCHOR_CORNER_RELATIVE, mIsAnchorCornerRelative);
		state.put(KEY_IS_SCALE_RELATIVE, mIsScaleRelative);

		return state;
	}

	/**
	 * Modifies the component's state according to the provided state values.
	 * If the state values are invalid the implementation may throw an Exception.
	 *
	 * @param state the state to apply to the component.
	 */
	@Override
	public void setState(Map<String, Object> state) throws IOException {
		// Only keys present in the map are applied, and the others keep their values. A value of
		// the wrong type fails with ClassCastException; a null for a primitive field fails on
		// unboxing.
		if(state.containsKey(KEY_IS_TRANSPARENT)) mIsTransparent = (Boolean)state.get(KEY_IS_TRANSPARENT);
		if(state.containsKey(KEY_FILL_TYPE)) mFillType = (Integer)state.get(KEY_FILL_TYPE);
		if(state.containsKey(KEY_HATCH_LINE_SPACING)) mHatchLineSpacing = (Double)state.get(KEY_HATCH_LINE_SPACING);
		if(state.containsKey(KEY_HATCH_ANGLE)) mHatchAngle = (Double)state.get(KEY_HATCH_ANGLE);
		if(state.containsKey(KEY_IS_HATCH_LINE_SPACING_RELATIVE)) mIsHatchLineSpacingRelative = (Boolean)state.get(KEY_IS_HATCH_LINE_SPACING_RELATIVE);
		if(state.containsKey(KEY_CROSS_HATCH_LINE_SPACING)) mCrossHatchLineSpacing = (Double)state.get(KEY_CROSS_HATCH_LINE_SPACING);
		if(state.containsKey(KEY_CROSS_HATCH_ANGLE)) mCrossHatchAngle = (Double)state.get(KEY_CROSS_HATCH_ANGLE);
		if(state.containsKey(KEY_IS_CROSS_HATCH_LINE_SPACING_RELATIVE)) mIsCrossHatchLineSpacingRelative = (Boolean)state.get(KEY_IS_CROSS_HATCH_LINE_SPACING_RELATIVE);
		if(state.containsKey(KEY_SHADING_PATTERN_ID)) mShadingPatternID = (Integer)state.get(KEY_SHADING_PATTERN_ID);
		if(state.containsKey(KEY_PCL_CROSS_HATCH_PATTERN_ID)) mPCLCrossHatchPatternID = (Integer)state.get(KEY_PCL_CROSS_HATCH_PATTERN_ID);
		if(state.containsKey(KEY_PCL_USER_PATTERN_ID)) mPCLUserPatternID = (Integer)state.get(KEY_PCL_USER_PATTERN_ID);
		if(state.containsKey(KEY_HPGL_RASTER_FILL_INDEX)) mHPGLRasterFillIndex = (Integer)state.get(KEY_HPGL_RASTER_FILL_INDEX);
		if(state.containsKey(KEY_USE_CURRENT_PEN_IN_HPGL_RASTER_FILL)) mUseCurrentPenInHPGLRasterFill = (Boolean)state.get(KEY_USE_CURRENT_PEN_IN_HPGL_RASTER_FILL);
		// Cloned so the caller's point and this manager's anchor stay independent.
		if(state.containsKey(KEY_ANCHOR_CORNER)) mAnchorCorner = (Point2D)((Point2D)state.get(KEY_ANCHOR_CORNER)).clone();
		if(state.containsKey(KEY_IS_ANCHOR_CORNER_RELATIVE)) mIsAnchorCornerRelative = (Boolean)state.get(KEY_IS_ANCHOR_CORNER_RELATIVE);
		if(state.containsKey(KEY_IS_SCALE_RELATIVE)) mIsScaleRelative = (Boolean)state.get(KEY_IS_SCALE_RELATIVE);
	}

    public void init(HPGLParentLink parentLink, HPGLPenManager penManager, HPGLScaleManager scaleManager, HPGLLineStyleManager lineStyleManager) {
    	mParentLink = parentLink;
        mPenManager = penManager;
        mScaleManager = scaleManager;
        mLineStyleManager = lineStyleManager;
        // Dependencies are assigned before reset. The manager starts from defaults on every init.
        reset();
    }

    public void reset() {
        // Raster fill definitions are dropped along with all other fill state.
        mHPGLRasterFills.clear();
        mIsTransparent = true;
        mFillType = TYPE_SOLID_BLACK;
        mHatchLineSpacing = 0.0d;
        mHatchAngle = 0.0d;
        mIsHatchLineSpacingRelative = false;
        mCrossHatchLineSpacing = 0.0d;
        mCrossHatchAngle = 0.0d;
        mIsCrossHatchLineSpacingRelative = false;
        // Shading ID 50 is the default used until an FT 10 command gives another.
        mShadingPatternID = 50;
        mPCLCrossHatchPatternID = 0;
        mHPGLRasterFillIndex = 0;
        mUseCurrentPenInHPGLRasterFill = false;
        mPCLUserPatternID = 0;
        mAnchorCorner.setLocation(0, 0);
        mIsAnchorCornerRelative = false;
        mIsScaleRelative = false;
    }

   public void setScaleRelative(boolean isScaleRelative) {
        // The line spacing parameter values change from relative to absolute
        // at the time this command is called and S0 is active.
        if(!isScaleRelative) {
            double userUnitXInPlotterUnits = mScaleManager.getUserUnitXInPlotterUnits();
            if(mIsHatchLineSpacingRelative) {
                // Multiply before clearing the flag. For example, a spacing of 2 user units with
                // 40 plotter units per user unit in X is stored as 80 and is absolute from then
                // on.
                mHatchLineSpacing *= userUnitXInPlotterUnits;
                mIsHatchLineSpacingRelative = false;
            }
            if(mIsCrossHatchLineSpacingRelative) {
                mCrossHatchLineSpacing *= userUnitXInPlotterUnits;
                mIsCrossHatchLineSpacingRelative = false;
            }
            // Anchor corner position is linearly interpolated by
            // the absolute coordinate frame of the device
            if(mIsAnchorCornerRelative) {
                AffineTransform transformUserToPlot = mScaleManager.getTransformUserToPlot();
                // Converts the stored point in place into plotter units. The relative flag is
                // cleared right after, so a later call cannot convert it twice.
                transformUserToPlot.transform(mAnchorCorner, mAnchorCorner);
                mIsAnchorCornerRelative = false;
            }
        }
        // Set only after conversion, so fill types and anchor corners set later are tagged with
        // the new mode.
        mIsScaleRelative = isScaleRelative;
    }

    public void setTransparent(boolean isTransparent) {
        mIsTransparent = isTransparent;
    }

    public void setRasterFill(int rasterFillIndex, HPGLRasterFill rasterFill) {
        // A second definition for the same index replaces the first. The map keeps its original
        // insertion position.
        mHPGLRasterFills.put(rasterFillIndex, rasterFill);
    }

    public void defineRasterFill(List<byte[]> parameters) throws PCLException {
        // No parameters removes every raster fill definition.
        if(parameters.isEmpty()) {
            mHPGLRasterFills.clear();
            return;
        }
        // Raster fill index always have to be given to distinguish between
        // removal of a single fill or all fills
        int rasterFillIndex = HPGLParameters.parseInt(parameters.get(0));
        // Exactly one parameter removes just that index. An index with no entry is left as is.
        if(parameters.size() == 1) {
            mHPGLRasterFills.remove(rasterFillIndex);
            return;
        }
        // Two parameters give width but no height and are rejected.
        if(parameters.size() < 3) throw new PCLDataException("Invalid parameter count for HPGL raster fill.");
        int width = HPGLParameters.parseInt(parameters.get(1));
        int height = HPGLParameters.parseInt(parameters.get(2));
        if(width <= 0 || height <= 0) throw new PCLDataException(String.format("Invalid HPGL raster fill dimensions: [%s, %s].", width, height));
        // Exactly three parameters leave the pen list empty. For example, "1,8,8" defines an 8x8
        // fill with no pen numbers.
        int[] penNumbers = new int[parameters.size() - 3];
        for(int i = 0; i < penNumbers.length; i++) penNumbers[i] = HPGLParameters.parseInt(parameters.get(i + 3));
        HPGLRasterFill rasterFill = new HPGLRasterFill(rasterFillIndex, width, height, penNumbers);
        setRasterFill(rasterFillIndex, rasterFill);
    }

    public void setFillType(int fillType, Double option1, Double option2) {
        mFillType = fillType;
        switch(fillType) {
            case TYPE_HATCHED: {
                mHatchLineSpacing = (option1 != null) ? option1 : mHatchLineSpacing;
                // The relative flag follows the current scale mode even when option1 is absent. In
                // that case the previous spacing value is re-tagged.
                mIsHatchLineSpacingRelative = mIsScaleRelative;
                mHatchAngle = (option2 != null) ? option2 : mHatchAngle;
                break;
            }
            case TYPE_CROSS_HATCHED: {
                mCrossHatchLineSpacing = (option1 != null) ? option1 : mCrossHatchLineSpacing;
                mIsCrossHatchLineSpacingRelative = mIsScaleRelative;
                mCrossHatchAngle = (option2 != null) ? option2 : mCrossHatchAngle;
                break;
            }
            case TYPE_SHADING: {
                // Options arrive as doubles and are rounded to the nearest ID, so 2.5 becomes 3.
                // If option1 is omitted, the previous ID is kept.
                mShadingPatternID = (option1 != null) ? (int)Math.round(option1) : mShadingPatternID;
                break;
            }
			case TYPE_PCL_CROSS_HATCH_PATTERN: {
				mPCLCrossHatchPatternID = (option1 != null) ? (int)Math.round(option1) : mPCLCrossHatchPatternID;
				break;
			}
			case TYPE_PCL_USER_PATTERN: {
				mPCLUserPatternID = (option1 != null) ? (int)Math.round(option1) : mPCLUserPatternID;
				break;
			}
            case TYPE_USER_DEFINED: {
                mHPGLRasterFillIndex = (option1 != null) ? (int)Math.round(option1) : mHPGLRasterFillIndex;
                // Only an exact 1.0 selects the current pen; an absent or any other option2 clears
                // the flag.
                mUseCurrentPenInHPGLRasterFill = Objects.equals(option2, 1.0d);
                break;
            }
        }
    }

    public void setAnchorCorner(double x, double y) {
        mAnchorCorner.setLocation(x, y);
        // The anchor is tagged with the scale mode current at the time it is set.
        mIsAnchorCornerRelative = mIsScaleRelative;
    }


	/**
	 * Retrieves the current Paint as defined by the last fill type operation,
	 * current pen color and other state.
	 * @return The current Paint.
	 * @throws PCLException if invalid fill type or illegal state.
	 */
    public PCLBoxPainter.PCLBoxPaint getPaint() throws PCLException {
        // The Paint color is always defined by the current pen color.
        // So when line color changes, the current fill color will change too.
        Color color = mPenManager.getCurrentPenColor();
        switch(mFillType) {
            case TYPE_HATCHED: {
                return new HPGLHatchPaint(
                        HPGLHatchPaint.HPGLHatchType.HATCH,
                        getAbsoluteLineSpacing(mHatchLineSpacing, mIsHatchLineSpacingRelative),
                        mLineStyleManager.makeStroke(MOCK_PATH), color,
                        mIsTransparent,
                        makeHPGLAdditionalTransform(mHatchAngle)
                );
            }
            case TYPE_CROSS_HATCHED: {
	            return new HPGLHatchPaint(
                        HPGLHatchPaint.HPGLHatchType.CROSS_HATCH,
                        getAbsoluteLineSpacing(mCrossHatchLineSpacing, mIsCrossHatchLineSpacingRelative),
                        mLineStyleManager.makeStroke(MOCK_PATH), color,
                        mIsTransparent,
                        makeHPGLAdditionalTransform(mCrossHatchAngle)
                );
            }
            case TYPE_SHADING: {
                return new PCLShadingPaint(color, mShadingPatternID, mIsTransparent);
            }
			case TYPE_PCL_CROSS_HATCH_PATTERN: {
				// Unknown cross hatch IDs, including the default 0 if it has no entry, fall back
				// to a solid pen color fill.
				PCLPattern pclCrossHatchPattern = PCLCrossHatchPatterns.INSTANCES.get(mPCLCrossHatchPatternID);
				if(pclCrossHatchPattern != null) return new PCLPatternPaint(pclCrossHatchPattern, color, mIsTransparent, makePCLAdditionalTransform());
				else return new PCLColorPaint(color);
			}
			case TYPE_PCL_USER_PATTERN: {
                // Temporarily change active Pattern ID and get new pattern
                int backupPatternID = mParentLink.getPatternManager().getPatternID();
                mParentLink.getPatternManager().setPatternID(mPCLUserPatternID);
                PCLPattern userPattern = mParentLink.getPatternManager().getUserPattern();
                // Reset Pattern ID
                mParentLink.getPatternManager().setPatternID(backupPatternID);

                // Create PCL Pattern Paint
                return new PCLPatternPaint(userPattern, color, mIsTransparent, makePCLAdditionalTransform());
			}
            case TYPE_USER_DEFINED: {
                HPGLRasterFill rasterFill = mHPGLRasterFills.get(mHPGLRasterFillIndex);
                // Bit 1: transparent, bit 2: use current pen
                int flags = (mIsTransparent ? 1 : 0) | (mUseCurrentPenInHPGLRasterFill ? 2 : 0);
	            // The active palette is cloned, so later palette changes do not alter this paint.
	            // An undefined raster fill index falls back to a solid pen color.
	            return (rasterFill != null) ? new HPGLRasterFillPaint(rasterFill, mParentLink.getPaletteManager().getActivePalette().clone(), mPenManager.getCurrentPenIndex(), flags) : new PCLColorPaint(color);
            }
        }
        // Fill types 1 and 2, and any type not handled above, give a solid fill in the current pen
        // color.
        return new PCLColorPaint(color);
    }

    private double getAbsoluteLineSpacing(double lineSpacingOption, boolean isRelative) {
        // The line spacing parameter values change from relative to absolute
        // at the time this command is called and S0 is active.
        if(lineSpacingOption == 0.0d) {
            // Auto. Use 1% of P1-P2 Relative Distance
            return mScaleManager.getP1P2Distance() * 0.01d;
        }
        else if(isRelative) {
            // Relative
            // The relative line increment is relative to active S transform in X direction,
            // the P1P2 distance is measured in the same system, so no need to apply an
            // interpolation here.
            return lineSpacingOption * mScaleManager.getUserUnitXInPlotterUnits();
        }
        else {
            // Absolute
            return lineSpacingOption;
        }
    }

    private AffineTransform makeHPGLAdditionalTransform(double angleOption) {
        Point2D absoluteAnchorCorner = getAbsoluteAnchorCorner();
        AffineTransform transform = AffineTransform.getTranslateInstance(absoluteAnchorCorner.getX(), absoluteAnchorCorner.getY());
        // Translate first, then rotate. Hatch lines are rotated about the anchor corner, not the
        // page origin.
        transform.rotate(Math.toRadians(angleOption));
        return transform;
    }

	private AffineTransform makePCLAdditionalTransform() {
		Point2D absoluteAnchorCorner = getAbsoluteAnchorCorner();
		AffineTransform transform = AffineTransform.getTranslateInstance(absoluteAnchorCorner.getX(), absoluteAnchorCorner.getY());
		// Both axes get the same magnitude and Y is negated, so pattern rows run opposite to the
		// plotter Y axis. Translation is applied last, so the scaled pattern is anchored at the
		// absolute anchor corner.
		transform.scale(14.11111111111111, -14.11111111111111);
		return transform;
	}

    private Point2D getAbsoluteAnchorCorner() {
        if(mIsAnchorCornerRelative) {
            // Interpolate the anchor corner by the current device transform
            Point2D absoluteAnchorCorner = new Point2D.Double();
            // The stored relative point is left untouched. It is converted with the scale
            // transform current at paint time, so a later scale change moves the anchor.
            mScaleManager.getTransformUserToPlot().transform(mAnchorCorner, absoluteAnchorCorner);
            return absoluteAnchorCorner;
        }
        else {
            // Returns the field itself, not a copy, so callers must only read it.
            return mAnchorCorner;
        }
    }

    public final class PartialRawHandler {
    	private PartialRawHandler() {}

    	public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException {
		    // Mnemonics other than these four are ignored.
		    switch(mnemonic) {
                case "RF": {
                    handleRasterFillDefinition(parameters);
                    break;
                }
			    case "TR": {
				    handleTransparencyMode(parameters);
				    break;
			    }
			    case "FT": {
				    handleFillType(parameters);
				    break;
			    }
                case "AC": {
                    handleAnchorCorner(parameters);
                    break;
                }
		    }
	    }

	    private void handleAnchorCorner(List<byte[]> parameters) throws PCLException {
		    // A missing X or Y defaults to 0, so a bare "AC" resets the anchor to the origin.
		    double x = HPGLParameters.parseDouble(HPGLParameters.extract(parameters, 0, "0"));
		    double y = HPGLParameters.parseDouble(HPGLParameters.extract(parameters, 1, "0"));
		    HPGLFillTypeManager.this.setAnchorCorner(x, y);
	    }

	    private void handleFillType(List<byte[]> parameters) throws PCLException {
		    // A bare "FT" selects type 1. Missing options are passed as null, so setFillType keeps
		    // their previous values.
		    int fillType = HPGLParameters.parseInt(HPGLParameters.extract(parameters, 0, "1"));
		    Double option1 = (parameters.size() >= 2) ? HPGLParameters.parseDouble(parameters.get(1)) : null;
		    Double option2 = (parameters.size() >= 3) ? HPGLParameters.parseDouble(parameters.get(2)) : null;
		    HPGLFillTypeManager.this.setFillType(fillType, option1, option2);
	    }

	    private void handleTransparencyMode(List<byte[]> parameters) throws IOException {
		    // Omitting the parameter means 1 and transparent; any value other than 1 turns
		    // transparency off.
		    final int transparencyMode = HPGLParameters.parseInt(HPGLParameters.extract(parameters, 0, "1"));
		    HPGLFillTypeManager.this.setTransparent(transparencyMode == 1);
	    }

	    private void handleRasterFillDefinition(List<byte[]> parameters) throws IOException {
	    	HPGLFillTypeManager.this.defineRasterFill(parameters);
	    }
    }
}
