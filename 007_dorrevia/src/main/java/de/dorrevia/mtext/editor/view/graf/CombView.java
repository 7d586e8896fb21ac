/*
 * Draws a comb: an optional caption, then a box whose bottom edge carries a tick at each cell
 * boundary. Every value comes from the transformed model's named properties. Missing heights and
 * widths fall back to other values or to 1. The caption goes above the comb top, the background
 * fills the comb area, and all lines are drawn upward from the bottom edge at y + lineHeight.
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

/**
 * View for a Comb
 *
 */
public class CombView extends GrafObjectView {

	CombView(GrafObject model) {
		super(model);
	}

	public void render(Device device, Rectangle clipRect, int xOffset, int yOffset, boolean wasModified) {

		// Reads the transformed model, so a transform call before render changes what is drawn; a
		// null model draws nothing.
		Comb model = (Comb) mTransformedModel;

		if(model != null) {

			Point position = (Point) model.getValue("position");
			// startLineHeight must be set, since unboxing a missing value throws
			// NullPointerException. The other heights fall back in a chain: end and inner to
			// start, and separator to inner.
			int startLineHeight = (Integer) model.getValue("startLineHeight");
			Integer o = (Integer) model.getValue("endLineHeight");
			int endLineHeight = o == null ? startLineHeight : o.intValue();
			o = (Integer) model.getValue("innerLineHeight");
			int innerLineHeight = o == null ? startLineHeight : o.intValue();
			o = (Integer) model.getValue("separatorLineHeight");
			int separatorLineHeight = o == null ? innerLineHeight : o.intValue();

			// calculate max line height
			int lineHeight = Math.max(startLineHeight, endLineHeight);
			// The tallest tick sets the comb height, so every tick fits between y and the bottom
			// line. Example: start 10, end 6, inner 4, separator 8 gives 10.
			lineHeight = Math.max(lineHeight, innerLineHeight);
			lineHeight = Math.max(lineHeight, separatorLineHeight);

			// charactersCount and width are unboxed without a null check, so both must be present.
			int charactersCount = (Integer) model.getValue("charactersCount");
			int distance = (Integer) model.getValue("width");
			String text = (String)model.getValue("text");
			FontData font =(FontData) model.getValue("font");
			Color col = (Color) model.getValue("color");
			Color textCol = (Color) model.getValue("textColor");
			Color bkCol = (Color) model.getValue("backgroundColor");

			o = (Integer) model.getValue("outerLineWidth");
			// Each of the three line widths is 1 when its property is missing.
			LineWidth outerLineWidth = o == null ? new LineWidth(1) : new LineWidth(o.intValue());
			o = (Integer) model.getValue("innerLineWidth");
			LineWidth innerLineWidth = o == null ? new LineWidth(1) : new LineWidth(o.intValue());
			o = (Integer) model.getValue("separatorLineWidth");
			LineWidth separatorLineWidth = o == null ? new LineWidth(1) : new LineWidth(o.intValue());

			Set<Integer> separatorPositions = (Set<Integer>) model.getValue("separatorPositions");

			FontInformation fi = font.getFontInformation();
			fi.setColor(textCol);
			// The text color is applied through the font, so drawString paints the caption in
			// textColor.
			font = font.getModified(fi, font.getStyle());
			int ascent = font.getAscent();
			// Descent is measured on 'j', a glyph that reaches below the baseline.
			int descent = font.getCharDescent('j');
			int x = position.getX() + xOffset;
			// y is the comb top, one text band of ascent + descent below the position. Example:
			// position y 20, offset 5, ascent 12, descent 3 gives y = 40.
			int y = position.getY() + yOffset + ascent + descent;

			// render the text
			TextStartPosition tsp = new TextStartPosition();
			if(text != null) {
				int textWidth = font.getStringWidth(text);
				int rotation = 0;
				// The baseline sits one descent above the comb top. The box width passed is the
				// comb width.
				device.drawString(x, y - descent,
						textWidth, distance, tsp, rotation, 0, font, new String[]{text});
			}

			// fill rectangle with given background color
			if(bkCol != null) {
				// Fills from y down to y + lineHeight, before any line, so the lines stay on top
				// of the fill.
				device.fillRectangle(bkCol, BrushStyle.BS_SOLID, x, y, distance, lineHeight);
			}

			// render comb part
			// outer lines
			device.drawLine(col, outerLineWidth, PenStyle.PS_SOLID, x, y + lineHeight, x, y + lineHeight - startLineHeight);
			// With the left tick above, these draw the bottom edge across the full width and the
			// right tick of endLineHeight.
			device.drawLine(col, outerLineWidth, PenStyle.PS_SOLID, x, y + lineHeight, x + distance, y + lineHeight);
			device.drawLine(col, outerLineWidth, PenStyle.PS_SOLID, x + distance, y + lineHeight, x + distance, y + lineHeight - endLineHeight);
			// inner and separator lines
			if(charactersCount > 0) {
				// Integer division leaves any remainder to the last cell. Example: width 100 with
				// 3 characters gives charWidth 33, ticks at x + 33 and x + 66, and a last cell of
				// 34.
				int charWidth = distance / charactersCount;
				// Only inner boundaries 1 to count - 1 get ticks, because the outer ends already
				// have their own ticks. A count of 1 draws none, and the check above prevents
				// division by zero.
				for(int i = 1; i < charactersCount; i++) {
					int xInner = x + (charWidth * i);
					// A boundary index in separatorPositions gets separator width and height in
					// place of the inner ones.
					if(separatorPositions != null && separatorPositions.contains(i)) {
						device.drawLine(col, separatorLineWidth, PenStyle.PS_SOLID, xInner,
								y + lineHeight, xInner, y + lineHeight - separatorLineHeight);
					}
					else {
						device.drawLine(col, innerLineWidth, PenStyle.PS_SOLID, xInner,
								y + lineHeight, xInner, y + lineHeight - innerLineHeight);
					}
				}
			}
		}
	}
}
