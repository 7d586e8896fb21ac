/*
 * Tracks HP-GL line style state (line end, line join, miter limit, selected line type, pattern
 * length and a running dash phase) and turns it into an HPGLStroke for each shape that is drawn.
 * The inner PartialRawHandler parses the parameters of LA, LT and UL and calls the public setters.
 * makeStroke then combines this state with the current pen width from HPGLPenManager and the P1-P2
 * distance from HPGLScaleManager, so init must run before makeStroke. The dash phase grows by each
 * stroked path length so that consecutive shapes continue one pattern, and it returns to zero
 * whenever a line type or user pattern changes. getState and setState cover the scalar fields
 * only, not the user patterns.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.internal.geometry.PathLengthCalculator;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.hpgl.stroke.HPGLStroke;
import de.dorrevia.mtext.pclbox.paint.hpgl.stroke.HPGLStroke.HPGLLineEnd;
import de.dorrevia.mtext.pclbox.paint.hpgl.stroke.HPGLStroke.HPGLLineJoin;
import de.dorrevia.mtext.pclbox.raw.PCLStateful.PCLStateType;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;

import java.awt.Shape;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State handler for line style attributes. 
 */
public final class HPGLLineStyleManager implements PCLPartialStateManager
{
	public static final String KEY_LINE_END = "lineEnd";
	public static final String KEY_LINE_JOIN = "lineJoin";
	public static final String KEY_MITER_LIMIT = "miterLimit";
	public static final String KEY_CURRENT_LINE_TYPE = "currentLineType";
	public static final String KEY_IS_LINE_TYPE_SELECTED = "isLineTypeSelected";
	public static final String KEY_DASH_PHASE = "dashPhase";
	public static final String KEY_LINE_PATTERN_LENGTH = "linePatternLength";
	public static final String KEY_IS_LINE_PATTERN_LENGTH_RELATIVE = "isLinePatternLengthRelative";
	
	/**
	 * Tolerance handed to the path length calculator that measures stroked shapes to advance the
	 * dash phase.
	 */
	private static final double TOLERANCE_DASH_PHASE = 1e-4d;
	
	/**
	 * Dash pattern definitions which are independent from the user-defined dash patterns.
	 */
	private static final Map<Integer, float[]> DEFAULT_LINE_TYPE_DEFINITIONS;
	
	/**
	 * Entry point for the raw command dispatcher; as an inner class it writes directly to this
	 * manager's fields.
	 */
	public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();
	
	private HPGLPenManager mPenManager;
	private HPGLScaleManager mScaleManager;

	private final PathLengthCalculator mPathLengthCalculator = new PathLengthCalculator(TOLERANCE_DASH_PHASE);
	
	private HPGLLineEnd mLineEnd;
	private HPGLLineJoin mLineJoin;
	private float mMiterLimit;

	/**
	 * May be negative; patterns are looked up by absolute value, but the phase only advances for
	 * positive types.
	 */
	private int mCurrentLineType;
	/**
	 * False means strokes are solid; clearing it keeps mCurrentLineType and the pattern length, so
	 * LT 99 can bring the previous type back.
	 */
	private boolean mIsLineTypeSelected;
	
	/**
	 * Used to store the dash phase in plotter units.  
	 */
	private double mDashPhase;
	
	/**
	 * The unit is either P1-P2 fraction or plotter units, depending on {@link #mIsLinePatternLengthRelative}. 
	 */
	private double mLinePatternLength;
	private boolean mIsLinePatternLengthRelative;
	
	/**
	 * Stores all user-defined dash patterns which are independent from the concrete coordinate system.
	 * Only positive line type numbers are used.
	 */
	private final Map<Integer, float[]> mUserDashPatternDefinitions = new LinkedHashMap<Integer, float[]>(); 
	
	
	/**
	 * Only the two environment types are supported; any other type throws.
	 */
	@Override
	public Map<String, Object> getState(final PCLStateType stateType)
	{
		if (stateType != PCLStateType.MODIFIED_PRINT_ENVIRONMENT 
				&& stateType != PCLStateType.DEBUG_ENVIRONMENT)
			throw new IllegalArgumentException("Not implemented yet.");
		
		final Map<String, Object> state = new LinkedHashMap<String, Object>();
		state.put(KEY_LINE_END, this.mLineEnd);
		state.put(KEY_LINE_JOIN, this.mLineJoin);
		state.put(KEY_MITER_LIMIT, this.mMiterLimit);
		state.put(KEY_CURRENT_LINE_TYPE, this.mCurrentLineType);
		state.put(KEY_IS_LINE_TYPE_SELECTED, this.mIsLineTypeSelected);
		state.put(KEY_DASH_PHASE, this.mDashPhase);
		state.put(KEY_LINE_PATTERN_LENGTH, this.mLinePatternLength);
		state.put(KEY_IS_LINE_PATTERN_LENGTH_RELATIVE, this.mIsLinePatternLengthRelative);
		return state;
	}
	
	/**
	 * Each key is optional and a missing key keeps the current value. The casts need exact boxed
	 * types: the miter limit must be a Float, not a Double, or a ClassCastException is thrown.
	 */
	@Override
	public void setState(final Map<String, Object> state) throws IOException
	{
		if (state.containsKey(KEY_LINE_END))
			this.mLineEnd = (HPGLLineEnd) state.get(KEY_LINE_END);
		
		if (state.containsKey(KEY_LINE_JOIN))
			this.mLineJoin = (HPGLLineJoin) state.get(KEY_LINE_JOIN);

		if (state.containsKey(KEY_MITER_LIMIT))
			this.mMiterLimit = (Float) state.get(KEY_MITER_LIMIT);

		if (state.containsKey(KEY_CURRENT_LINE_TYPE))
			this.mCurrentLineType = (Integer) state.get(KEY_CURRENT_LINE_TYPE);

		if (state.containsKey(KEY_IS_LINE_TYPE_SELECTED))
			this.mIsLineTypeSelected = (Boolean) state.get(KEY_IS_LINE_TYPE_SELECTED);

		if (state.containsKey(KEY_DASH_PHASE))
			this.mDashPhase = (Double) state.get(KEY_DASH_PHASE);
		
		if (state.containsKey(KEY_LINE_PATTERN_LENGTH))
			this.mLinePatternLength = (Double) state.get(KEY_LINE_PATTERN_LENGTH);
		
		if (state.containsKey(KEY_IS_LINE_PATTERN_LENGTH_RELATIVE))
			this.mIsLinePatternLengthRelative = (Boolean) state.get(KEY_IS_LINE_PATTERN_LENGTH_RELATIVE);
	}
	
	
	/**
	 * Stores the collaborators and then resets, so a manager is usable only after this call.
	 */
	public void init(final HPGLPenManager penManager, final HPGLScaleManager scaleManager)
	{
		this.mPenManager = penManager;
		this.mScaleManager = scaleManager;
		this.reset();
	}
	
	public void reset()
	{
		this.resetLineAttributes();
		
		this.mCurrentLineType = 0;
		this.mIsLineTypeSelected = false;
		this.mDashPhase = 0d;
		// Relative default of 4 percent of the P1-P2 distance, matching LT's default length of 4
		// with unit 0.
		this.mLinePatternLength = 4d / 100d;
		this.mIsLinePatternLengthRelative = true;

		this.mUserDashPatternDefinitions.clear();
	}

	/**
	 * Resets only end, join and miter limit; LA without parameters uses this and leaves the line
	 * type untouched.
	 */
	public void resetLineAttributes()
	{
		this.mLineEnd = HPGLLineEnd.BUTT;
		this.mLineJoin = HPGLLineJoin.MITERED;
		this.mMiterLimit = 5f;
	}
	
	
	public void setLineEnd(final HPGLLineEnd lineEnd)
	{
		this.mLineEnd = lineEnd;
	}
	
	public void setLineJoin(final HPGLLineJoin lineJoin)
	{
		this.mLineJoin = lineJoin;
	}
	
	public void setMiterLimit(final float miterLimit)
	{
		this.mMiterLimit = miterLimit;
	}
	
	public void setNoLineType()
	{
		this.mIsLineTypeSelected = false;
	}
	
	public void setPreviousLineType()
	{
		this.mIsLineTypeSelected = true;
	}
	
	/**
	 * The phase restarts so that the new pattern begins at its start on the next shape.
	 */
	public void setLineTypeAbsoluteLength(final int lineType, double linePatternLengthPlotterUnits)
	{
		this.mIsLineTypeSelected = true;
		this.mCurrentLineType = lineType;
		this.mIsLinePatternLengthRelative = false;
		this.mLinePatternLength = linePatternLengthPlotterUnits;
		
		this.mDashPhase = 0d;
	}

	public void setLineTypeRelativeLength(final int lineType, double linePatternLengthRatio)
	{
		this.mIsLineTypeSelected = true;
		this.mCurrentLineType = lineType;
		this.mIsLinePatternLengthRelative = true;
		this.mLinePatternLength = linePatternLengthRatio;
		
		this.mDashPhase = 0d;
	}

	/**
	 * Every segment must be non-negative and the sum must be positive; for example {10, -5} and
	 * {0, 0} are both rejected with PCLDataException, and an empty array fails the sum check.
	 */
	public void defineUserDashPattern(final int index, final float[] dashPatternDefinition) throws PCLDataException
	{
		float totalLength = 0f;
		for (final float segmentLength: dashPatternDefinition)
		{
			if (segmentLength < 0f)
				throw new PCLDataException(String.format(
						"Negative gap length in dash pattern definition: %s", 
						Arrays.toString(dashPatternDefinition)));
			totalLength += segmentLength;
		}
		
		if (totalLength == 0f)
			throw new PCLDataException(String.format(
					"Dash pattern deifinition must be longer than 0: %s", 
					Arrays.toString(dashPatternDefinition)));
		
		// Indices 3 and -3 share one slot, because lookups also use the absolute line type.
		this.mUserDashPatternDefinitions.put(Math.abs(index), dashPatternDefinition);
		
		this.mDashPhase = 0d;
	}
	
	public void clearUserDashPatterns()
	{
		this.mUserDashPatternDefinitions.clear();
		
		this.mDashPhase = 0d;
	}
	
	/**
	 * With a line type selected but no pattern found (type 0, or for example type 9 without a UL
	 * definition), the stroke carries no dash data and is drawn solid. Without a selected line
	 * type the stroke is always solid.
	 */
	public HPGLStroke makeStroke(final Shape shapeToStroke)
	{
		if (shapeToStroke == null)
			throw new IllegalArgumentException("Shape to stroke cannot be null.");
		
		if (this.mIsLineTypeSelected)
		{
			final double absolutePatternLength = this.getAbsolutePatternLength();
			final float[] dashPatternDefinition = this.getDashPatternDefinition();
			final HPGLStroke hpglStroke = new HPGLStroke(
					this.mPenManager.getCurrentPenWidth(), 
					this.mLineEnd, this.mLineJoin, this.mMiterLimit, 
					
					// If no dash pattern is defined for the line type (e.g. the solid
					// line type 0), then no dash pattern data are set.
					dashPatternDefinition != null ? Integer.valueOf(this.mCurrentLineType) : null,
					dashPatternDefinition != null ? (float) absolutePatternLength : 0f,
					dashPatternDefinition,
					dashPatternDefinition != null ? (float) this.mDashPhase : 0f);
			
			// The stroke above was built with the old phase, so this shape starts where the
			// previous one ended. For example, phase 0 and a path length of 300 give the next
			// shape phase 300. For negative types the phase is passed but never advanced.
			if (dashPatternDefinition != null && this.mCurrentLineType > 0)
				this.mDashPhase += this.mPathLengthCalculator.calculateLength(shapeToStroke); 
			
			return hpglStroke;
		}
		else
		{
			return new HPGLStroke(
					this.mPenManager.getCurrentPenWidth(), 
					this.mLineEnd, this.mLineJoin, this.mMiterLimit, 
					null, 0f, null, 0f);
		}
	}
	
	/**
	 * A user pattern overrides the default for the same absolute index, so UL 2 replaces both type
	 * 2 and type -2.
	 */
	private float[] getDashPatternDefinition()
	{
		final int dashPatternIndex = Math.abs(this.mCurrentLineType);
		final float[] userDashPatternDefinition = this.mUserDashPatternDefinitions.get(dashPatternIndex);
		final float[] actualDashPatternDefition = 
				userDashPatternDefinition != null 
				? userDashPatternDefinition 
				: DEFAULT_LINE_TYPE_DEFINITIONS.get(dashPatternIndex);

		return actualDashPatternDefition;
	}
	
	/**
	 * A relative length is scaled by the P1-P2 distance, for example 0.04 × 10000 = 400 plotter
	 * units; an absolute length is already in plotter units.
	 */
	private double getAbsolutePatternLength()
	{
		if (this.mIsLinePatternLengthRelative)
			return this.mLinePatternLength * this.mScaleManager.getP1P2Distance();
		else
			return this.mLinePatternLength;
	}
	
	public final class PartialRawHandler
	{
		private PartialRawHandler() {}

		/**
		 * Mnemonics other than LA, LT and UL are ignored.
		 */
		public void hpglCommand(
				final String mnemonic, 
				final List<byte[]> parameters) throws IOException
		{
			switch (mnemonic) {
			case "LA":
				this.handleLineAttributes(parameters);
				break;
			case "LT":
				this.handleLineType(parameters);
				break;
			case "UL":
				this.handleUserDefinedLineType(parameters);
				break;
			}
		}
		
		/**
		 * Parameters come as (kind, value) pairs: kind 1 is the line end, 2 the join and 3 the
		 * miter limit. Unknown kinds or values change nothing, and values are rounded, so 2.4
		 * selects SQUARE.
		 */
		private void handleLineAttributes(final List<byte[]> parameters) throws IOException
		{
			if (parameters.isEmpty())
			{
				HPGLLineStyleManager.this.resetLineAttributes();
				return;
			}

			// The bound makes sure i + 1 exists; with three parameters only the first pair is
			// applied and the odd one is ignored.
			for (int i = 0; i <= parameters.size() - 2; i += 2) {
				final int command = HPGLParameters.parseInt(parameters.get(i));
				final double data = HPGLParameters.parseDouble(parameters.get(i + 1));
				
				switch (command) 
				{
				case 1:
					switch ((int) Math.round(data)) {
					case 1:
						HPGLLineStyleManager.this.setLineEnd(HPGLLineEnd.BUTT);
						break;
					case 2:
						HPGLLineStyleManager.this.setLineEnd(HPGLLineEnd.SQUARE);
						break;
					case 3:
						HPGLLineStyleManager.this.setLineEnd(HPGLLineEnd.TRIANGULAR);
						break;
					case 4:
						HPGLLineStyleManager.this.setLineEnd(HPGLLineEnd.ROUND);
						break;
					}
					
					break;
				case 2:
					switch ((int) Math.round(data)) {
					case 1:
						HPGLLineStyleManager.this.setLineJoin(HPGLLineJoin.MITERED);
						break;
					case 2:
						HPGLLineStyleManager.this.setLineJoin(HPGLLineJoin.MITERED_BEVELED);
						break;
					case 3:
						HPGLLineStyleManager.this.setLineJoin(HPGLLineJoin.TRIANGULAR);
						break;
					case 4:
						HPGLLineStyleManager.this.setLineJoin(HPGLLineJoin.ROUND);
						break;
					case 5:
						HPGLLineStyleManager.this.setLineJoin(HPGLLineJoin.BEVELED);
						break;
					case 6:
						HPGLLineStyleManager.this.setLineJoin(HPGLLineJoin.NO_JOIN);
						break;
					}
					
					break;
				case 3:
					HPGLLineStyleManager.this.setMiterLimit((float) data);
					break;
				}
			}
		}
		
		/**
		 * Unit 0 takes the length as a percentage of P1-P2 (divided by 100), and unit 1 takes
		 * millimetres at 40 plotter units each; any other unit leaves the state unchanged. The
		 * length defaults to 4.
		 */
		private void handleLineType(final List<byte[]> parameters) throws IOException
		{
			if (parameters.isEmpty())
			{
				HPGLLineStyleManager.this.setNoLineType();
				return;
			}
			
			final int lineType = HPGLParameters.parseInt(parameters.get(0));
			final double patternLength = 
					HPGLParameters.parseDouble(HPGLParameters.extract(parameters, 1, "4"));
			final int unit = HPGLParameters.parseInt(HPGLParameters.extract(parameters, 2, "0"));
			
			// Type 99 is checked after parsing, so any length and unit given with it are parsed
			// and then ignored.
			if (lineType == 99)
			{
				HPGLLineStyleManager.this.setPreviousLineType();
				return;
			}

			switch (unit)
			{
			case 0:
				HPGLLineStyleManager.this.setLineTypeRelativeLength(lineType, patternLength / 100d);
				break;
			case 1:
				HPGLLineStyleManager.this.setLineTypeAbsoluteLength(lineType, patternLength * 40d);
				break;
			}
		}
		
		/**
		 * No parameters clear all user patterns. Otherwise the first parameter is the index and
		 * the rest are segment lengths; an index alone gives an empty array, which
		 * defineUserDashPattern rejects.
		 */
		private void handleUserDefinedLineType(final List<byte[]> parameters) throws IOException
		{
			if (parameters.isEmpty())
			{
				HPGLLineStyleManager.this.clearUserDashPatterns();
				return;
			}
			
			final int index = HPGLParameters.parseInt(parameters.get(0));

			final float[] dashPatternDefinition = new float[parameters.size() - 1];
			for (int i = 0; i < parameters.size() - 1; i++)
				dashPatternDefinition[i] = HPGLParameters.parseFloat(parameters.get(i + 1));
			
			HPGLLineStyleManager.this.defineUserDashPattern(index, dashPatternDefinition);
		}
	};

	/**
	 * Default dash pattern definitions; the segment lengths are percentages of the pattern length.
	 */
	static
	{
		// Keys 0 to 8; each non-null array sums to 100, for example type 3 {70, 30}.
		final Map<Integer, float[]> defaultDashPatterns = new LinkedHashMap<Integer, float[]>();
		defaultDashPatterns.put(8, new float[] {50f, 10f, 0f, 10f, 10f, 10f, 0f, 10f});
		defaultDashPatterns.put(7, new float[] {70f, 10f, 0f, 10f, 0f, 10f});
		defaultDashPatterns.put(6, new float[] {50f, 10f, 10f, 10f, 10f, 10f});
		defaultDashPatterns.put(5, new float[] {70f, 10f, 10f, 10f});
		defaultDashPatterns.put(4, new float[] {80f, 10f, 0f, 10f});
		defaultDashPatterns.put(3, new float[] {70f, 30f});
		defaultDashPatterns.put(2, new float[] {50f, 50f});
		defaultDashPatterns.put(1, new float[] {0f, 100f});
		// Type 0 maps to null, so getDashPatternDefinition yields no pattern and makeStroke draws
		// solid lines.
		defaultDashPatterns.put(0, null);
		DEFAULT_LINE_TYPE_DEFINITIONS = Collections.unmodifiableMap(defaultDashPatterns);
	}
}
