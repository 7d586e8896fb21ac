/*
 * Draws a comb-shaped field from the named values of the transformed Comb model. The drawing has
 * optional text placed above the box, an optional background rectangle, a bottom line with a tick
 * at each end, and ticks dividing the width into charactersCount equal cells. Missing heights and
 * line widths fall back to defaults. Ticks listed in separatorPositions use their own width and
 * height.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.graf.Comb;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;

import java.util.Set;

public class CombView extends GrafObjectView {

	CombView(GrafObject model) {
		super(model);
	}
	
	@Override
	public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {
		Comb model = (Comb) mTransformedModel;
		// With no transformed model nothing is drawn.
		if (model == null) {
			return;
		}

		Point position = (Point) model.getValue("position");
		int startLineHeight = ((Integer) model.getValue("startLineHeight")).intValue();
		Integer lineHeight = (Integer) model.getValue("endLineHeight");
		// End and inner heights default to startLineHeight, and the separator height defaults to
		// the inner height. For example, start 10 with inner and separator absent gives 10 for
		// both.
		int endLineHeight = (lineHeight == null ? startLineHeight : lineHeight.intValue());
		lineHeight = (Integer) model.getValue("innerLineHeight");
		int innerLineHeight = (lineHeight == null ? startLineHeight : lineHeight.intValue());
		lineHeight = (Integer) model.getValue("separatorLineHeight");
		int separatorLineHeight = (lineHeight == null ? innerLineHeight : lineHeight.intValue());
		
		// The box height is the tallest of the four tick heights, so the background and the bottom
		// line fit every tick.
		int height = Math.max(startLineHeight, endLineHeight);
		height = Math.max(height, innerLineHeight);
		height = Math.max(height, separatorLineHeight);
		
		int charCount = ((Integer) model.getValue("charactersCount")).intValue();
		int width = ((Integer) model.getValue("width")).intValue();
		
		String text = (String) model.getValue("text");

		FontData font = (FontData) model.getValue("font");

		Color color = (Color) model.getValue("color");
		Color textColor = (Color) model.getValue("textColor");
		Color backgroundColor = (Color) model.getValue("backgroundColor");

		Integer lw = (Integer) model.getValue("outerLineWidth");
		// An absent width value means a line width of 1.
		LineWidth outerLineWidth = (lw == null ? new LineWidth(1) : new LineWidth(lw.intValue()));
		lw = (Integer) model.getValue("innerLineWidth");
		LineWidth innerLineWidth = (lw == null ? new LineWidth(1) : new LineWidth(lw.intValue()));
		lw = (Integer) model.getValue("separatorLineWidth");
		LineWidth separatorLineWidth = (lw == null ? new LineWidth(1) : new LineWidth(lw.intValue()));
		
		@SuppressWarnings("unchecked")
		Set<Integer> separatorPositions = (Set<Integer>) model.getValue("separatorPositions");
		
		
		// The text colour is put into the font information, and a font with that information and
		// the same style is built from it.
		FontInformation fi = font.getFontInformation();
		fi.setColor(textColor);
		font = font.getModified(fi, font.getStyle());

		
		int ascent = font.getAscent();
		// The descent is measured on 'j', a character that reaches below the baseline.
		int descent = font.getCharDescent('j');
		
		int xx = position.getX() + x;
		// The box top yy sits one ascent plus the 'j' descent below position, and the text
		// baseline is drawn at yy - descent, which leaves room for the text above the box.
		int yy = position.getY() + y + ascent + descent;
		
		TextStartPosition tsp = new TextStartPosition();
		
		if (text != null) {
			int textWidth = font.getStringWidth(text);
			int rotation = 0;
			device.drawString(xx, yy - descent, textWidth, width, tsp, rotation, 0 /* justify */, font, new String[] { text });
		}
		
		if (backgroundColor != null) {
			device.fillRectangle(backgroundColor, BrushStyle.BS_SOLID, xx, yy, width, height);
		}

		// Left tick, bottom line and right tick all start from the bottom line at yy + height and
		// run toward yy.
		device.drawLine(color, outerLineWidth, PenStyle.PS_SOLID, xx, yy + height, xx, yy + height - startLineHeight);
		device.drawLine(color, outerLineWidth, PenStyle.PS_SOLID, xx, yy + height, xx + width, yy + height);
		device.drawLine(color, outerLineWidth, PenStyle.PS_SOLID, xx + width, yy + height, xx + width, yy + height - endLineHeight);
		
		// A zero or negative count draws only the outer frame and avoids dividing by zero.
		if (charCount <= 0) {
			return;
		}
		
		// Integer division: width 100 and count 3 give 33, so ticks fall at 33 and 66 and the last
		// cell is 34 wide up to the right tick.
		int charWidth = width / charCount;
		
		for(int i = 1; i < charCount; i++) {
			int charX = xx + charWidth * i;
			
			// Separator positions are tick indices 1 to charCount - 1, meaning the boundary after
			// the i-th cell.
			if ((separatorPositions != null) && separatorPositions.contains(i)) {
				device.drawLine(color, separatorLineWidth, PenStyle.PS_SOLID, charX, yy + height, charX, yy + height - separatorLineHeight);
			} else {
				device.drawLine(color, innerLineWidth, PenStyle.PS_SOLID, charX, yy + height, charX, yy + height - innerLineHeight);
			}
		}
	}
}
