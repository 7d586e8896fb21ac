package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.parts.PrecisionResizableEditPolicy;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * Resize edit policy that forwards "arrange equally" requests to the parent and enforces a
 * minimum size for feedback rectangles.
 */
public class FormsResizableEditPolicy extends PrecisionResizableEditPolicy {
	@Override
	public boolean understandsRequest(Request request) {
		// "arrange equally" is accepted here but its command comes from the parent edit part.
		if ("arrange equally".equals(request.getType())) {
			return true;
		}

		return super.understandsRequest(request);
	}

	@Override
	public Command getCommand(Request request) {
		if ("arrange equally".equals(request.getType())) {
			return getHost().getParent().getCommand(request);
		}

		return super.getCommand(request);
	}

	private double getZoom(EditPart part) {
		if (part instanceof AbstractGraphicalEditPart) {
			AbstractGraphicalEditPart gPart = (AbstractGraphicalEditPart) part;
			IFigure f = gPart.getFigure();
			while (f != null) {
				if (f instanceof ScalableFigure) {
					// The scale is multiplied by 1000; when no ScalableFigure is found the zoom is
					// 1000.
					return ((ScalableFigure) f).getScale() * 1000;
				}
				f = f.getParent();
			}
			return 1000;
		}
		return 1000;
	}

	@Override
	protected Rectangle getInitialFeedbackBounds() {
		Rectangle result = super.getInitialFeedbackBounds();
		double zoom = getZoom(getHost());

		// For example, scale 1.0 gives zoom 1000 and a minimum of 1, scale 0.5 gives 2, and
		// without a ScalableFigure the minimum is 1.
		int minSize = (int) Math.floor(1000 / zoom);

		int growX = Math.max(0, minSize - result.width);
		int growY = Math.max(0, minSize - result.height);

		// Feedback smaller than the minimum in either direction is enlarged; larger feedback is
		// returned unchanged.
		if (growX > 0 || growY > 0) {
			result = result.getExpanded(growX, growY);
		}
		return result;
	}
}
