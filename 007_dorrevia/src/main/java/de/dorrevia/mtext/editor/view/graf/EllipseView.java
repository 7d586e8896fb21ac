/*
 * Draws an ellipse or an arc from the transformed model. The fill is painted first, then the
 * border on top of it. An arc angle of zero selects the full ellipse for both steps.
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
import de.dorrevia.mtext.editor.model.graf.Ellipse;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;

public class EllipseView extends GrafObjectView {

	public EllipseView(GrafObject model) {
		super(model);
	}

	public void render(Device device, Rectangle clipRect, int xOffset, int yOffset, boolean wasModified) {

		Ellipse model = (Ellipse) mTransformedModel;

		if(model != null) {

			// Width and height are the spans of the model's corner coordinates. centerx and
			// centery hold the first corner plus the offsets, and that point is what the device
			// receives.
			int width = model.x2() - model.x1();
			int height = model.y2() - model.y1();
			int centerx = xOffset + model.x1();
			int centery = yOffset + model.y1();
			int arcStart = model.getStartAngle();
			int arcAng = model.getArcAngle();

			LineAttributes drawAttrs = model.getPaintAttributes().getLineAttributes();
			FillAttributes fillAttrs = model.getPaintAttributes().getFillAttributes();

			// first fill
			BrushStyle brushStyle = fillAttrs.getFillStyle();
			// A clear brush skips the fill, leaving only the border.
			if(!BrushStyle.BS_CLEAR.equals(brushStyle)) {
				Color fillColor = fillAttrs.getFillColor();
				// Reads the same arc angle as arcAng, so fill and border always pick the same
				// shape.
				if(model.getArcAngle() == 0) {
					device.fillEllipse(fillColor, brushStyle, centerx, centery, width, height);
				}
				else {
					device.fillArc(fillColor, brushStyle, centerx, centery, width, height, arcStart, arcAng);
				}
			}

			// The border is drawn only when the line attributes are visible, and after the fill so
			// it is not covered.
			if(drawAttrs.isVisible()) {

				// now draw border
				Color drawColor = drawAttrs.getLineColor();
				PenStyle penStyle = drawAttrs.getLineStyle();
				LineWidth lineWidth = drawAttrs.getLineWidth();
				LineEnd lineEnd = drawAttrs.getLineEnd();

				if(arcAng == 0) {
					device.drawEllipse(drawColor, penStyle, lineWidth, lineEnd, centerx, centery, width, height);
				}
				else {
					// Line join is fetched only for arcs; drawEllipse takes no join.
					LineJoin lineJoin = drawAttrs.getLineJoin();
					device.drawArc(drawColor, penStyle, lineWidth, lineEnd, lineJoin, centerx, centery, width, height, arcStart, arcAng);
				}
			}
		}
	}
}
