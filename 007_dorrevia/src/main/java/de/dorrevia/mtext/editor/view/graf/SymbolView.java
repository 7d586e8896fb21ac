/*
 * Draws a predefined symbol shape in the model's box. The symbol type selects the shape on the
 * device. Fill and border use the same position and size, and the border is drawn after the fill.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.graf.FillAttributes;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.LineAttributes;
import de.dorrevia.mtext.editor.model.graf.Symbol;
import de.dorrevia.mtext.editor.model.graf.SymbolType;

public class SymbolView extends GrafObjectView {

	public SymbolView(GrafObject model) {
		super(model);
	}

	public void render(Device device, Rectangle clipRect, int xOffset, int yOffset, boolean wasModified) {

		Symbol model = (Symbol) mTransformedModel;

		if(model != null) {

			int px = model.x1() + xOffset;
			int py = model.y1() + yOffset;
			int sx = model.width();
			int sy = model.height();
			// The same symbol type goes to both fillSymbol and drawSymbol, so fill and outline
			// share one shape.
			SymbolType typ = model.getSymbolType();
			FillAttributes fillAttrs = model.getPaintAttributes().getFillAttributes();
			LineAttributes drawAttrs = model.getPaintAttributes().getLineAttributes();
			BrushStyle brushStyle = fillAttrs.getFillStyle();

			// first fill rectangle
			if(!BrushStyle.BS_CLEAR.equals(brushStyle)) {
				Color fillColor = fillAttrs.getFillColor();
				device.fillSymbol(fillColor, brushStyle, typ, px, py, sx, sy);
			}

			// now draw border
			if(drawAttrs.isVisible()) {

				Color drawColor = drawAttrs.getLineColor();
				PenStyle penStyle = drawAttrs.getLineStyle();
				LineWidth lineWidth = drawAttrs.getLineWidth();
				// Only color, style and width are passed; the symbol border takes no line end or
				// join.
				device.drawSymbol(drawColor, penStyle, lineWidth, typ, px,py, sx, sy);
			}
		}
	}
}
