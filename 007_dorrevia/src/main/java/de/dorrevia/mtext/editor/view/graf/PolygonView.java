/*
 * Fills and outlines a polygon whose vertex arrays come from the transformed model, already
 * shifted by the offsets. The fill goes first and the border on top. Either step can be turned
 * off: the fill by a clear brush, the border by invisible line attributes.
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
import de.dorrevia.mtext.editor.model.graf.Polygon;

public class PolygonView extends GrafObjectView {

	public PolygonView(GrafObject model) {
		super(model);
	}

	public void render(Device device, Rectangle clipRect, int xOffset, int yOffset, boolean wasModified) {

		Polygon model = (Polygon) mTransformedModel;

		if(model != null) {

			FillAttributes fillAttrs = model.getPaintAttributes().getFillAttributes();
			LineAttributes drawAttrs = model.getPaintAttributes().getLineAttributes();
			BrushStyle brushStyle = fillAttrs.getFillStyle();

			// The offsets are applied inside getXArray and getYArray, so the device receives final
			// coordinates.
			int[] x = model.getXArray(xOffset);
			int[] y = model.getYArray(yOffset);

			// first fill
			if(!BrushStyle.BS_CLEAR.equals(brushStyle)) {
				Color fillColor = fillAttrs.getFillColor();
				device.fillPolygon(fillColor, brushStyle, x, y);
			}

			// The border uses the full pen settings, including end and join, and is drawn after
			// the fill.
			if (drawAttrs.isVisible()) {
				// now draw border
				Color drawColor = drawAttrs.getLineColor();
				PenStyle penStyle = drawAttrs.getLineStyle();
				LineWidth lineWidth = drawAttrs.getLineWidth();
				LineJoin lineJoin = drawAttrs.getLineJoin();
				LineEnd lineEnd = drawAttrs.getLineEnd();

				device.drawPolygon(drawColor, penStyle, lineWidth, lineEnd, lineJoin, x, y);
			}
		}
	}
}
