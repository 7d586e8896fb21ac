/*
 * Stores a rectangle width and height set by PCL size commands and fills that rectangle at the
 * current cursor with a paint from the pattern manager. Decipoint sizes are divided by 10, and
 * sizes in PCL units are multiplied by the position manager's unit. The position manager, pattern
 * manager and painter must be set through init and setPainter before a fill command arrives. Width
 * and height are exported and restored as state, and reset sets them to zero.
 */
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

final class PCLRectangleManager implements PCLPartialStateManager
{
	public static final String KEY_RECTANGLE_WIDTH = "rectangleWidth";
	public static final String KEY_RECTANGLE_HEIGHT = "rectangleHeight";
	
	
	
	public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();
	
	private PCLPositionManager mPositionManager;
	private PCLPatternManager mPatternManager;
	
	private PCLBoxPainter mPainter;
	
	/**
	 * Width and height are stored already converted; both are 0 after reset, so a fill before any
	 * size command gives an empty rectangle.
	 */
	private double mRectangleWidth;
	private double mRectangleHeight;
	
	
	public PCLRectangleManager()
	{
	}
	
	
	
	public void init(PCLPositionManager positionManager, PCLPatternManager patternManager)
	{
		mPositionManager = positionManager;
		mPatternManager = patternManager;
	}	
	
	@Override
	public Map<String, Object> getState(PCLStateful.PCLStateType stateType)
	{
		// Only the modified print environment and debug environment are supported; any other state
		// type throws.
		if (stateType == PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT || stateType == PCLStateful.PCLStateType.DEBUG_ENVIRONMENT)
		{
			final Map<String,Object> state = new LinkedHashMap<>();
			
			state.put(KEY_RECTANGLE_WIDTH, mRectangleWidth);
			state.put(KEY_RECTANGLE_HEIGHT, mRectangleHeight);
			
			return state;
		}
		throw new IllegalArgumentException("Not implemented yet.");
	}

	@Override
	public void setState(Map<String, Object> state) throws IOException
	{
		// A missing key keeps the current size; the value must be a Double or the cast fails.
		if (state.containsKey(KEY_RECTANGLE_WIDTH)) { mRectangleWidth = (Double) state.get(KEY_RECTANGLE_WIDTH); }
		if (state.containsKey(KEY_RECTANGLE_HEIGHT)) { mRectangleHeight = (Double) state.get(KEY_RECTANGLE_HEIGHT); }
	}
	
	
	
	public void reset()
	{
		mRectangleWidth = 0;
		mRectangleHeight = 0;
	}
	
	public void setPainter(PCLBoxPainter painter)
	{
		mPainter = painter;
	}
	
	public void fillRectangularArea(PCLBoxPainter.PCLBoxPaint paint) throws IOException
	{
		// The cursor gives the rectangle's x and y; filling does not move the cursor.
		final Rectangle2D.Double rectangle = new Rectangle2D.Double(mPositionManager.getCursorX(), mPositionManager.getCursorY(), mRectangleWidth, mRectangleHeight);
		
		mPainter.fill(rectangle, paint);
	}
	
	

	
	
	public final class PartialRawHandler
	{
		private PartialRawHandler() {}

		/**
		 * Commands that are not rectangle commands fall to the default branch and are ignored.
		 */
		public void pclCommand(PCLCommandName command, String value, byte[] data) throws IOException
		{
			switch (command)
			{
			case HORIZONTAL_RECTANGLE_SIZE_DECIPOINTS: handleHorizontalRectangleSizeDecipoints(value); break;
			case HORIZONTAL_RECTANGLE_SIZE_PCL_UNITS: handleHorizontalRectangleSizePCLUnits(value); break;
			case VERTICAL_RECTANGLE_SIZE_DECIPOINTS: handleVerticalRectangleSizeDecipoints(value); break;
			case VERTICAL_RECTANGLE_SIZE_PCL_UNITS: handleVerticalRectangleSizePCLUnits(value); break;
			case FILL_RECTANGULAR_AREA: handleFillRectangularArea(value); break;
			
			default: break;
			}			
		}
		
		private void handleHorizontalRectangleSizeDecipoints(String value) throws PCLException
		{
			// Tenths of a point become the stored size: value "720" gives a width of 72.
			mRectangleWidth = PCLValues.parseDouble(value) / 10d;
		}
		
		private void handleHorizontalRectangleSizePCLUnits(String value) throws PCLException
		{
			// The size is scaled by the position manager's current unit: if the unit is 0.24, a
			// value of "300" gives a width of 72.
			mRectangleWidth = PCLValues.parseDouble(value) * mPositionManager.getPCLUnit();
		}
		
		private void handleVerticalRectangleSizeDecipoints(String value) throws PCLException
		{
			mRectangleHeight = PCLValues.parseDouble(value) / 10d;
		}
		
		private void handleVerticalRectangleSizePCLUnits(String value) throws PCLException
		{
			mRectangleHeight = PCLValues.parseDouble(value) * mPositionManager.getPCLUnit();
		}
		
		private void handleFillRectangularArea(String value) throws IOException
		{
			// The pattern type comes from the command value, and parsing can throw a PCLException.
			int patternType = PCLValues.parseInt(value);
			// 5 selects the current pattern
			if (patternType == 5)
			{
				patternType = mPatternManager.getPatternType();
			}
			
			// The pattern manager builds the paint for the resolved pattern type, and the fill
			// uses the current width and height.
			final PCLBoxPainter.PCLBoxPaint paint = mPatternManager.getPaint(patternType);
			fillRectangularArea(paint);
		}
	}
}
