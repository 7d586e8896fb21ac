/*
 * Lays out raw PCL text with the font chosen for the current font set key, paints it in the
 * foreground color when a painter is given, and moves the cursor to where the text ends. Each run
 * builds a new glyph vector builder that starts at the cursor and takes its carriage-return point,
 * column width and row height from the position manager. Font shifts inside the data switch the
 * set key through a listener, which reapplies the font at the builder's current position. The set
 * key is the only state kept between runs; it is exported and restored for two state types and
 * reset to PRIMARY.
 */
package de.dorrevia.mtext.pclbox.paint.handlers.pcl;

import de.dorrevia.mtext.pclbox.paint.fonts.PCLFont;
import de.dorrevia.mtext.pclbox.paint.fonts.PCLFontSelectionManager;
import de.dorrevia.mtext.pclbox.paint.fonts.glyphvector.PCLGlyphVectorBuilder;
import de.dorrevia.mtext.pclbox.paint.handlers.PCLPartialStateManager;
import de.dorrevia.mtext.pclbox.paint.painters.PCLBoxPainter;
import de.dorrevia.mtext.pclbox.paint.pcl.pattern.PCLColorPaint;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PCLTextManager implements PCLPartialStateManager
{
	public static final String KEY_FONT_SET_KEY = "fontSetKey";
	
	
	public final PartialRawHandler mPartialRawHandler = new PartialRawHandler();
	
	private PCLPositionManager mPositionManager;
	private PCLColorManager mColorManager;
	private PCLFontSelectionManager mFontSelectionManager;
	
	/**
	 * Persists across text runs, so a font shift in one run also applies to the next until reset
	 * or another shift.
	 */
	private PCLFontSelectionManager.PCLFontSetKey mFontSetKey = PCLFontSelectionManager.PCLFontSetKey.PRIMARY;
	
	
	
	public PCLTextManager()
	{
	}
	
	
	
	@Override
	public Map<String, Object> getState(PCLStateful.PCLStateType stateType)
	{	
		if (stateType == PCLStateful.PCLStateType.MODIFIED_PRINT_ENVIRONMENT || stateType == PCLStateful.PCLStateType.DEBUG_ENVIRONMENT)
		{
			final Map<String,Object> state = new LinkedHashMap<>();
			
			state.put(KEY_FONT_SET_KEY, mFontSetKey);
			
			return state;
		}
		throw new IllegalArgumentException("Not implemented yet.");
	}

	@Override
	public void setState(Map<String, Object> state) throws IOException
	{
		// A missing key keeps the current set key; the value must be a PCLFontSetKey or the cast
		// fails.
		if (state.containsKey(KEY_FONT_SET_KEY)) { mFontSetKey = (PCLFontSelectionManager.PCLFontSetKey)state.get(KEY_FONT_SET_KEY); }
	}
	
	
	
	public void init(PCLPositionManager positionManager, PCLColorManager colorManager, 
			PCLFontSelectionManager fontSelectionManager)
	{
		mPositionManager = positionManager;
		mColorManager = colorManager;
		mFontSelectionManager = fontSelectionManager;
	}
	
	public void reset()
	{
		mFontSetKey = PCLFontSelectionManager.PCLFontSetKey.PRIMARY;
	}
	
	
	/**
	 * @param painter if null, text is not painted but just used to move cursor on logical page
	 */
	private void drawRawText(PCLBoxPainter painter, byte[] data) throws IOException
	{
		final PCLGlyphVectorBuilder glyphVectorBuilder = new PCLGlyphVectorBuilder();
		// Runs while append parses the data; it changes the shared set key and sets the new font
		// at the builder's current position, so text after the shift continues where the previous
		// glyph ended.
		glyphVectorBuilder.mFontShiftListener = (fontSetKey) ->
		{
			mFontSetKey = fontSetKey;
			updateGlyphVectorBuilderFont(glyphVectorBuilder, glyphVectorBuilder.getCurrentPosition());
		};
		
		final Point2D point = mPositionManager.getCursor();
		
		// The starting font is taken from the set key left over from earlier runs.
		updateGlyphVectorBuilderFont(glyphVectorBuilder, point);
		
		// A carriage return goes to the left edge of the logical page on the current line.
		final Point2D carriageReturnPoint = new Point2D.Double(mPositionManager.getLogicalPageBounds().getX(), point.getY());
		glyphVectorBuilder.setCarriageReturnPoint(carriageReturnPoint);
		glyphVectorBuilder.setColumnWidth(mPositionManager.getColumnWidth());
		glyphVectorBuilder.setRowHeight(mPositionManager.getRowHeight());
		
		// The whole byte array is laid out in one pass, including any shift bytes.
		glyphVectorBuilder.append(data, 0, data.length);
		
		if (painter != null)
		{
			// The foreground color is read once after layout, so the whole run is painted in one
			// color.
			final PCLColorPaint paint = new PCLColorPaint(mColorManager.getForegroundColor());
			painter.drawGlyphVector(glyphVectorBuilder.toGlyphVector(), paint, null);
		}
		
		// The cursor moves to the builder's end position whether or not anything was painted.
		final Point2D escapementPoint = glyphVectorBuilder.getCurrentPosition();
		mPositionManager.setCursor(escapementPoint.getX(), escapementPoint.getY());
	}
	
	private void updateGlyphVectorBuilderFont(PCLGlyphVectorBuilder glyphVectorBuilder, Point2D position) throws IOException
	{
		final PCLFontSelectionManager.PCLFontSelection fontSelection = mFontSelectionManager.getSelection(mFontSetKey);
		final PCLFont currentFont = fontSelection.getCurrentFont();
		
		glyphVectorBuilder.setFont(currentFont);
		// The point size comes from the selection's height resolved against the chosen font.
		glyphVectorBuilder.setPointSize(fontSelection.resolveSelectedHeight(currentFont));
		
		// The transform is a plain translation to the given point; any earlier transform on the
		// builder is replaced.
		glyphVectorBuilder.setTransform(AffineTransform.getTranslateInstance(position.getX(), position.getY()));
	}

	public PCLFontSelectionManager.PCLFontSetKey getFontSetKey()
	{
		return mFontSetKey;
	}
	

	
	public final class PartialRawHandler
	{
		private PartialRawHandler() {}
		
		public void pclRawText(PCLBoxPainter painter, byte[] data) throws IOException
		{
			// The painter is passed straight through, so a null painter only moves the cursor.
			drawRawText(painter, data);
		}
	}
}
