/*
 * Holds HP-GL pen state: the pen position in the transform manager's source coordinates, the
 * selected pen index, and one width per pen sized to the active palette. PartialRawHandler parses
 * NP, CR, PC, PW and SP and applies them either to the palette held by PCLPaletteManager or to
 * this state. The width array follows the palette size: synchronizePensWithPalette realigns it
 * after palette changes, keeping existing widths and giving new pens the default. init must be
 * called first, since reset reads the active palette. The absolute position accessors convert
 * through PCLTransformManager.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.hpgl;

import de.dorrevia.mtext.pclbox.paint.color.HPGLPalettes;
import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;
import de.dorrevia.mtext.pclbox.paint.color.PCLPaletteManager;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLTransformManager;
import de.dorrevia.mtext.pclbox.raw.PCLStateful.PCLStateType;
import de.dorrevia.mtext.pclbox.util.HPGLParameters;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State handler for pen selections and pen widths in HPGL /HP-RTL.
 */
public final class HPGLPenManager implements PCLPartialStateManager
{
	public static final String KEY_PEN_POSITION = "penPosition";
	public static final String KEY_CURRENT_PEN_INDEX = "currentPenIndex";
	public static final String KEY_CURRENT_PEN_WIDTHS_PLOTTER_UNITS = "currentPenWidthsPlotterUnits";
	
	/**
	 * Default pen width in plotter units.
	 */
	private static final float DEFAULT_PEN_WIDTH_PLOTTER_UNITS = 14f;
	
	public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();
	
	private PCLPaletteManager mPaletteManager;
	private PCLTransformManager mTransformManager;
	
	/**
	 * Mutated in place by the setters; getPenPosition hands out a new point so callers cannot
	 * change it.
	 */
	private Point2D mPenPosition = new Point2D.Double();
	
	private int mCurrentPenIndex;
	
	/**
	 * The current pen widths, one per palette entry. If the palette size is modified 
	 * at runtime, then new entries get {@link #DEFAULT_PEN_WIDTH_PLOTTER_UNITS}.
	 */
	private float[] mCurrentPenWidthsPlotterUnits;
	
	
	/**
	 * Position and widths are cloned so the snapshot does not follow later changes.
	 */
	@Override
	public Map<String, Object> getState(final PCLStateType stateType)
	{
		if (stateType != PCLStateType.MODIFIED_PRINT_ENVIRONMENT 
				&& stateType != PCLStateType.DEBUG_ENVIRONMENT)
			throw new IllegalArgumentException("Not implemented yet.");
		
		final Map<String, Object> state = new LinkedHashMap<String, Object>(); 
		state.put(KEY_PEN_POSITION, this.mPenPosition.clone());
		state.put(KEY_CURRENT_PEN_INDEX, this.mCurrentPenIndex);
		state.put(KEY_CURRENT_PEN_WIDTHS_PLOTTER_UNITS, this.mCurrentPenWidthsPlotterUnits.clone());
		return state;
	}
	
	/**
	 * The position is copied into the existing point and the width array is cloned; a restored
	 * array may differ in length from the palette until the next synchronization.
	 */
	@Override
	public void setState(final Map<String, Object> state) throws IOException
	{
		if (state.containsKey(KEY_PEN_POSITION))
			this.mPenPosition.setLocation((Point2D) state.get(KEY_PEN_POSITION));
		if (state.containsKey(KEY_CURRENT_PEN_INDEX))
			this.mCurrentPenIndex = (Integer) state.get(KEY_CURRENT_PEN_INDEX);
		if (state.containsKey(KEY_CURRENT_PEN_WIDTHS_PLOTTER_UNITS))
			this.mCurrentPenWidthsPlotterUnits = ((float[]) state.get(KEY_CURRENT_PEN_WIDTHS_PLOTTER_UNITS)).clone();
	}
	
	
	public void init(final PCLPaletteManager paletteManager, final PCLTransformManager transformManager)
	{
		this.mPaletteManager = paletteManager;
		this.mTransformManager = transformManager;
		this.reset();
	}
	
	/**
	 * The index is zeroed before resetPens so its modulo step leaves it at 0.
	 */
	public void reset()
	{
		this.mCurrentPenIndex = 0;
		this.setPenPosition(0d, 0d);
		this.resetPens();
	}

	/**
	 * All widths become the default of 14 plotter units and the index is wrapped into range, for
	 * example 9 with 8 pens gives 1. A palette size of 0 makes the modulo throw
	 * ArithmeticException.
	 */
	public void resetPens()
	{
		final int numberOfPens = this.mPaletteManager.getActivePalette().getPaletteSize();
		this.mCurrentPenWidthsPlotterUnits = new float[numberOfPens];
		Arrays.fill(this.mCurrentPenWidthsPlotterUnits, DEFAULT_PEN_WIDTH_PLOTTER_UNITS);
		this.mCurrentPenIndex %= numberOfPens;
	}
	
	/**
	 * Existing widths are kept by position. Shrinking from 8 to 4 pens truncates the array and
	 * wraps index 6 to 2; growing from 8 to 16 fills entries 8 to 15 with 14.
	 */
	public void synchronizePensWithPalette()
	{
		final int numberOfPens = this.mPaletteManager.getActivePalette().getPaletteSize();
		final int oldNumberOfPens = this.mCurrentPenWidthsPlotterUnits.length;

		if (numberOfPens != oldNumberOfPens)
		{
			this.mCurrentPenWidthsPlotterUnits = 
					Arrays.copyOf(this.mCurrentPenWidthsPlotterUnits, numberOfPens);

			if (numberOfPens > oldNumberOfPens)
				Arrays.fill(this.mCurrentPenWidthsPlotterUnits, 
						oldNumberOfPens, numberOfPens, DEFAULT_PEN_WIDTH_PLOTTER_UNITS);
		}
		
		this.mCurrentPenIndex %= numberOfPens;
	}

	public Point2D getPenPosition()
	{
		return new Point2D.Double(this.mPenPosition.getX(), this.mPenPosition.getY());
	}
	
	public double getPenPositionX()
	{
		return this.mPenPosition.getX();
	}
	
	public double getPenPositionY()
	{
		return this.mPenPosition.getY();
	}
	
	public void setPenPosition(final double x, final double y)
	{
		this.mPenPosition.setLocation(x, y);
	}

	/**
	 * Converts the stored position to absolute coordinates through the transform manager.
	 */
	public Point2D getPenPositionAbsolute()
	{
		return this.mTransformManager.transformPoint(this.mPenPosition, null);
	}
	
	/**
	 * Writes the absolute point, then inverse-transforms it in place, so the stored value stays in
	 * source coordinates.
	 */
	public void setPenPositionAbsolute(final double x, final double y)
	{
		this.mPenPosition.setLocation(x, y);
		this.mTransformManager.inverseTransformPoint(this.mPenPosition, this.mPenPosition);
	}
	
	public int getCurrentPenIndex()
	{
		return this.mCurrentPenIndex;
	}

	public Color getCurrentPenColor()
	{
		return this.mPaletteManager.getActivePalette().getColor(this.mCurrentPenIndex);
	}
	
	/**
	 * Relies on the index having been kept within the array by selectPen or synchronization.
	 */
	public float getCurrentPenWidth()
	{
		return this.mCurrentPenWidthsPlotterUnits[this.mCurrentPenIndex];
	}

	/**
	 * Synchronizes first so the width array matches the palette. With 3 bits per index the mask is
	 * 7, so pen 9 selects 1 and pen -1 selects 7.
	 */
	public void selectPen(final int penIndex) throws IOException
	{
		this.synchronizePensWithPalette();
		final int mask = (1 << this.mPaletteManager.getActivePalette().getBitsPerIndex()) - 1;
		
		// Only the low bits of the pen index are used, according to the bits per index of the active palette.
		this.mCurrentPenIndex = penIndex & mask;
	}

	
	
	public final class PartialRawHandler
	{
		private PartialRawHandler() {}

		/**
		 * Mnemonics other than NP, CR, PC, PW and SP are ignored.
		 */
		public void hpglCommand(
				final String mnemonic, 
				final List<byte[]> parameters) throws IOException
		{
			switch (mnemonic) {
			case "NP":
				this.handleNumberOfPens(parameters);
				break;
			case "CR":
				this.handleSetColorRange(parameters);
				break;
			case "PC":
				this.handlePenColorAssignment(parameters);
				break;
			case "PW":
				this.handlePenWidth(parameters);
				break;
			case "SP":
				this.handleSelectPen(parameters);
				break;
			}
		}
		
		private void handleNumberOfPens(final List<byte[]> parameters) throws IOException
		{
			// The default value for the 'number of pens' parameter is 8.
			final int numberOfPens = 
					HPGLParameters.parseInt(HPGLParameters.extract(parameters, 0, "8"));

			// The palette is replaced by the one HPGLPalettes derives for the new count, and the
			// widths are then resized to match.
			PCLPalette palette = HPGLPenManager.this.mPaletteManager.getActivePalette();
			palette = HPGLPalettes.applyNumberOfPens(palette, numberOfPens);
			HPGLPenManager.this.mPaletteManager.setActivePalette(palette);
			HPGLPenManager.this.synchronizePensWithPalette();
		}
		
		private void handleSetColorRange(final List<byte[]> parameters) throws IOException
		{
			// Parameters alternate minimum and maximum per component (rmin, rmax, smin, smax,
			// tmin, tmax), so minimums use the even indices; the range defaults to 0 to 255.
			final float rmin = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 0, "0"));
			final float smin = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 2, "0"));
			final float tmin = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 4, "0"));
			final float rmax = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 1, "255"));
			final float smax = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 3, "255"));
			final float tmax = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 5, "255"));
			
			final float[] minValues = {rmin, smin, tmin};
			final float[] maxValues = {rmax, smax, tmax};
			
			HPGLPenManager.this.mPaletteManager.getActivePalette().setValueRange(minValues, maxValues);
		}
		
		private void handlePenColorAssignment(final List<byte[]> parameters) throws IOException
		{
			// PC without parameters changes nothing.
			if (parameters.size() == 0)
				return;
			
			final int penIndex = HPGLParameters.parseInt(HPGLParameters.extract(parameters, 0, "0"));
			if (parameters.size() != 1)
			{
				// With only a pen index the command is ignored; missing color components default to 0.
				final float r = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 1, "0"));
				final float s = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 2, "0"));
				final float t = HPGLParameters.parseFloat(HPGLParameters.extract(parameters, 3, "0"));
				
				final float[] components = {r, s, t};
				HPGLPenManager.this.mPaletteManager.getActivePalette().setComponents(penIndex, components);
			}
		}
		
		private void handlePenWidth(final List<byte[]> parameters) throws IOException
		{
			// Parameter 1: pen width, converted to plotter units
			// Parameter 2: optional pen index; without it the width of all pens is set
			// Further parameters are ignored.
			if (parameters.size() < 1)
			{
				HPGLPenManager.this.resetPens();
			}
			else
			{
				// The width is given in millimetres and converted at 40 plotter units per
				// millimetre, for example 0.35 gives 14, the default.
				final float widthPlotterUnits = 
						(float) (HPGLParameters.parseDouble(parameters.get(0)) * 40d); 
				
				if (parameters.size() > 1)
				{
					final int penIndex = HPGLParameters.parseInt(parameters.get(1));
					// An out-of-range pen index is ignored without error.
					if (penIndex >= 0 && penIndex < HPGLPenManager.this.mCurrentPenWidthsPlotterUnits.length)
						HPGLPenManager.this.mCurrentPenWidthsPlotterUnits[penIndex] = widthPlotterUnits;
				}
				else
					Arrays.fill(HPGLPenManager.this.mCurrentPenWidthsPlotterUnits, widthPlotterUnits);
			}
		}
		
		private void handleSelectPen(final List<byte[]> parameters) throws IOException
		{
			// SP without parameters selects pen 0, which is then masked like any other index.
			final int penIndex = 
					HPGLParameters.parseInt(HPGLParameters.extract(parameters, 0, "0"));
			HPGLPenManager.this.selectPen(penIndex);
		}
	};
}
