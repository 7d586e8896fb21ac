/*
 * Edit part for filled polygons; its figure paints with the part's transparency and fill pattern
 * applied.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.figures.PolygonEx;
import de.dorrevia.mtext.workbench.forms.figures.PolylineEx;
import de.dorrevia.mtext.workbench.forms.model.PolygonObject;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Pattern;

public class PolygonEditorPart extends PolyEditorPart {
	
	public PolygonEditorPart(PolygonObject model) {
		super(model);
	}
		
	protected IFigure createFigure() {
		PolylineEx result = new PolygonEx() {
			public void paintFigure(Graphics graphics) {
				// The pattern is set up before painting and disposed after it. Transparency is
				// restored in finally, so a failing paint does not leave the graphics altered.
				int alpha = PolygonEditorPart.this.setTransparency(graphics);
				try {
					Pattern pattern = PatternHelper.getPattern(this, PolygonEditorPart.this.getModel(), graphics);
					super.paintFigure(graphics);
					PatternHelper.disposePattern(pattern, graphics);
				} finally { 
				    PolygonEditorPart.this.restoreTransparency(graphics, alpha);
				}
			} 
		};
		result.setFill(true);
		// Clicks within 2 pixels of the outline count as hits.
		result.setTolerance(2);
		createPolyNodes(result);
		return result;
	}		
	
}
