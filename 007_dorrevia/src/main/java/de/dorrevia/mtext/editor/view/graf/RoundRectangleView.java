/*
 * Draws a rectangle from the transformed model, with rounded corners when its radius is nonzero.
 * The fill is painted first and the border after it. A zero radius selects the plain rectangle
 * calls for both steps, so fill and border always match.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.RoundRectangle;

public class RoundRectangleView extends GrafObjectView {

	public RoundRectangleView(GrafObject model) {
		super(model);
	}

	 public void render(Device device, Rectangle clipRect, int xOffset, int yOffset, boolean wasModified) {

		 RoundRectangle model = (RoundRectangle) mTransformedModel;

		if(model != null) {

			int px = model.x1() + xOffset;
			int py = model.y1() + yOffset;
			int sx = model.width();
			int sy = model.height();
			// The device takes a corner diameter, so the radius is doubled. Example: radius 5
			// gives 10, and radius 0 gives 0.
			int diameter = model.getRadius() * 2;
			FillAttributes fillAttrs = model.getPaintAttributes().getFillAttributes();
			LineAttributes drawAttrs = model.getPaintAttributes().getLineAttributes();
			BrushStyle brushStyle = fillAttrs.getFillStyle();

			// first fill rectangle
			if(!BrushStyle.BS_CLEAR.equals(brushStyle)) {
				Color fillColor = fillAttrs.getFillColor();
				// A zero diameter uses the plain rectangle fill.
				if(diameter == 0) {
					device.fillRectangle(fillColor, brushStyle, px, py, sx, sy);
				}
				else {
					device.fillRoundRectangle(fillColor, brushStyle, px, py, sx, sy, diameter);
				}
			}

			// now draw border
			if(drawAttrs.isVisible()) {

				Color drawColor = drawAttrs.getLineColor();
				PenStyle penStyle = drawAttrs.getLineStyle();
				LineWidth lineWidth = drawAttrs.getLineWidth();
				LineEnd lineEnd = drawAttrs.getLineEnd();

				if(diameter == 0) {
					// Line join is passed only for the plain rectangle; drawRoundRectangle takes
					// none.
					LineJoin lineJoin = drawAttrs.getLineJoin();
					device.drawRectangle(drawColor, penStyle, lineWidth, lineEnd, lineJoin, px, py, sx, sy);
				}
				else {
					device.drawRoundRectangle(drawColor, penStyle, lineWidth, lineEnd, px, py, sx, sy, diameter);
				}
			}
		}
	}
}
