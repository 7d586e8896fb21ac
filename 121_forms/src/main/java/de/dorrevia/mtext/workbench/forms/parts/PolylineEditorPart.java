/*
 * Edit part for polylines; its figure wraps the whole paint call in the part's transparency, not
 * just paintFigure.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.figures.PolylineEx;
import de.dorrevia.mtext.workbench.forms.model.PolylineObject;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;

public class PolylineEditorPart extends PolyEditorPart {
	
	public PolylineEditorPart(PolylineObject model) {
		super(model);
	}

	protected IFigure createFigure() {
		PolylineEx result = new PolylineEx() {
			public void paint(Graphics graphics) {
				int alpha = PolylineEditorPart.this.setTransparency(graphics);
				try {
					// Overriding paint applies the transparency to borders and children as well;
					// finally restores it even when painting throws.
					super.paint(graphics);
				} finally {
				    PolylineEditorPart.this.restoreTransparency(graphics, alpha);
				}
			} 
		};
		result.setFill(true);
		// Hits within 2 pixels of the line count as on it.
		result.setTolerance(2);
		createPolyNodes(result);
		
		return result;
	}
	
	boolean isFilledShape() {
		return false;
	}	
	
}
