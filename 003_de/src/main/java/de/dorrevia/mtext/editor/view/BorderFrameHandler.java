package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.model.Border;

import java.awt.Rectangle;

import org.apache.fop.render.intermediate.IFException;

/**
 * Turns a box and its four borders into the rectangles a BorderPainter draws. Border lines go
 * around the box widened by each border's inset, and the background fill is pulled inside the
 * borders. computeInsets moves each side outward by its inset and, depending on the mode, also by
 * half the border's line width.
 */
public class BorderFrameHandler {
	private final BorderPainter mBorderPainter;

	/**
	 * How the line width adds to the inset: IGNORE adds nothing, SHRINK pulls the edge in by half
	 * the width, and GROW pushes it out by the same amount.
	 */
	enum IncludeBorderWidth { IGNORE, SHRINK, GROW }
	
	public interface BorderPainter {
		public void drawBorderLines( Rectangle rect,
										Border top, 
										Border bottom, 
										Border left, 
										Border right) throws IFException;
		
		public void fillBackground( Rectangle rect, Color bg) throws IFException;
	}	
	
	public BorderFrameHandler( BorderPainter borderPainter) {
		this.mBorderPainter = borderPainter;
	}
	
	public void handleFrameBorders( Rectangle rect,
									  Border top, 
									  Border bottom, 
									  Border left, 
									  Border right) throws IFException {
		Rectangle insets = computeInsets( rect, top, bottom, left, right, IncludeBorderWidth.IGNORE);
		this.mBorderPainter.drawBorderLines( insets, top, bottom, left, right);	
	}	
	
	static Rectangle computeInsets( Rectangle rect,
									  Border top, 
									  Border bottom, 
									  Border left,
									  Border right, 
									  IncludeBorderWidth shrink) {
		// Top and left insets move the origin outward and add to the size, while bottom and right
		// insets only add to the size. For example, rect (100,100,200,50) with all insets 5 gives
		// (95,95,210,60).
		int x = (int)rect.getX(), y = (int)rect.getY();
		int height = (int)rect.getHeight(), width = (int)rect.getWidth();
		
		// collect available insets
		int t = getInset( top, shrink);
		y -= t;
		height += t;
		height += getInset( bottom, shrink);
		
		int l = getInset( left, shrink);
		x -= l;
		width += l;
		width += getInset( right, shrink);
		return new Rectangle( x, y, width, height);
	}
	
	private static int getInset( Border from, IncludeBorderWidth shrink) {
		if( from == null)
			return 0;
		Integer inset = from.getInset();
		int result = inset == null? 0: inset.intValue();
		if( ! IncludeBorderWidth.IGNORE.equals( shrink)) {
			LineWidth lw = from.getWidth() == null
							? LineWidth.DEFAULT
							: new LineWidth( from.getWidth().intValue());
			// Half the line width in thousandths of a point, rounded down. A point width of 1.0
			// gives 500.
			int val = (int)Math.floor( lw.getPointWidth() * 1000.0F / 2.0F);
			// rounded to 1/1000 pt; SHRINK renders the background inside of the borders,
			// GROW outside on the middle of the border
			if( IncludeBorderWidth.SHRINK.equals( shrink))
				val = -val;
			result += val;
		}
		
		return result;
	}

	public void handleFrameBackground( Rectangle rect,
										 Border top, 
										 Border bottom, 
										 Border left, 
										 Border right,
										 Color color) throws IFException {
		// No fill is made for a null or NONE color.
		if( color != null && ! Color.NONE.equals( color)) {
			rect = computeInsets( rect, top, bottom, left, right, IncludeBorderWidth.SHRINK);
			this.mBorderPainter.fillBackground( rect, color);
		}
	}	
}
