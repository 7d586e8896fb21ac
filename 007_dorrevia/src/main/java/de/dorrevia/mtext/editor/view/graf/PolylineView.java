/*
 * Draws an open polyline from the transformed model using its line attributes only, with the
 * offsets applied to the coordinate arrays.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineEnd;
import de.dorrevia.mtext.editor.device.LineJoin;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.PolyLine;

public class PolylineView extends GrafObjectView {

	public PolylineView(GrafObject model) {
		super(model);
	}

	/**
	 * Has no fill. The line is drawn only when the isVisible flag is set, as in the other views.
	 */
	public void render(Device device, Rectangle clipRect, int xOffset, int yOffset, boolean wasModified) {

		PolyLine model = (PolyLine) mTransformedModel;
		if(model != null) {
			// All line settings are read before the visibility test; an invisible line then draws
			// nothing.
			LineAttributes attrs = model.getPaintAttributes().getLineAttributes();
			Color col = attrs.getLineColor();
			PenStyle ps = attrs.getLineStyle();
			LineWidth lw = attrs.getLineWidth();
			LineEnd le = attrs.getLineEnd();
			LineJoin lj = attrs.getLineJoin();
			if(attrs.isVisible()) {
				// The offsets go into getXArray and getYArray, which return the shifted
				// coordinates the device draws.
				device.drawPolyline(col, ps, lw, le, lj, model.getXArray(xOffset), model.getYArray(yOffset));
			}
		}
	}
}
