/*
 * Turns GEF requests on a form designer container into model commands. Moves and resizes of
 * designer parts are converted from screen to model units along one of three paths:
 * arrange-equally requests, alignment requests, and plain drags or resizes. The change is then
 * combined with guide-attach commands. Creation requests yield either a poly command built from
 * clicked points or a rectangle-based create command. While a poly is being drawn, a polyline on
 * the feedback layer mirrors the points and follows the pointer; erasing feedback removes that
 * polyline and forgets it.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.common.parts.AbstractXYLayoutPolicy;
import de.dorrevia.mtext.workbench.forms.actions.ArrangeEquallyRequest;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.PolyObject;
import de.dorrevia.mtext.workbench.forms.model.PolygonObject;
import de.dorrevia.mtext.workbench.forms.model.PolylineObject;
import de.dorrevia.mtext.workbench.forms.model.command.CreateCommand;
import de.dorrevia.mtext.workbench.forms.model.command.CreatePolyCommand;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * <code>EditPolicy</code> to layout parts along the X and Y axis. This class is analogous to
 * XYLayout in the Draw2D framework.
 */
public class DesignerXYLayoutPolicy extends AbstractXYLayoutPolicy {
	/**
	 * Feedback polyline for poly creation; null until first needed and reset to null on erase, so
	 * each drawing session starts with a fresh, newly added figure.
	 */
	private Polyline mPolyCreateFeedbackFigure;

	Polyline getPolyCreateFeedbackFigure() {
		// The figure is added to the feedback layer only when it is created; later calls in the
		// same session reuse it.
		if (mPolyCreateFeedbackFigure == null) {
			mPolyCreateFeedbackFigure = new Polyline();
			addFeedback(mPolyCreateFeedbackFigure);
		}
		return mPolyCreateFeedbackFigure;
	}

	/**
	 * Returns the resize EditPolicy for the specified child.
	 *
	 * @param child the child whose EditPolicy is being returned
	 * @return the EditPolicy for the specified child
	 */
	protected EditPolicy createChildEditPolicy(EditPart child) {
		EditPolicy result;
		// Check boxes and radio buttons keep their aspect ratio when resized, groups get their own
		// resize policy, and every other child gets the generic forms policy.
		if (child instanceof CheckBoxEditorPart || child instanceof RadioButtonEditorPart) {
			result = new PreserveRatioResizableEditPolicy();
		}
		else if (child instanceof GroupEditorPart) {
			result = new GroupResizebleEditPolicy();
		}
		else {
			result = new FormsResizableEditPolicy();
		}

		return result;
	}

	/**
	 * @param request  the change-bounds request
	 * @param child    the child to locate the new Bounds of
	 * @param constraint
	 */
	@Override
	protected Command createChangeConstraintCommand(ChangeBoundsRequest request, EditPart child, Object constraint) {
		// Only designer parts take this path; any other child falls through to the superclass.
		if (child instanceof DesignerEditorPart) {
			DesignerEditorPart part = (DesignerEditorPart) child;
			DesignerObject model = (DesignerObject) part.getModel();
			Rectangle modelBounds = model.getBounds();
			IFigure figure = part.getFigure();
			Rectangle figureBounds = figure.getBounds();
			PrecisionPoint moveDelta = new PrecisionPoint(request.getMoveDelta());
			PrecisionDimension sizeDelta = new PrecisionDimension(request.getSizeDelta());
			// The zoom comes from the nearest ScalableFigure found by walking up from the part's
			// figure; with none it stays 1.0.
			double zoom = 1.0;
			IFigure root = figure;
			while (root != null) {
				if (root instanceof ScalableFigure) {
					zoom = ((ScalableFigure) root).getScale();
					break;
				}
				root = root.getParent();
			}
			// The request carries a running position across the children it is applied to. Each
			// child's left (or top) edge lands at that position plus the requested distance, and
			// the position then advances past the child. Example: previous 10, distance 5, child x
			// 30 width 20 gives moveTo 15, delta -15, next previous 35. The size delta is left as
			// the request gave it.
			if (request instanceof ArrangeEquallyRequest) {
				ArrangeEquallyRequest arrangeReq = (ArrangeEquallyRequest) request;
				double moveTo = arrangeReq.getPreviousPosition() + arrangeReq.getRequestedDistance();
				if (arrangeReq.isHorizontal()) {
					moveDelta.setPreciseX(moveTo - figureBounds.preciseX());
					arrangeReq.setPreviousPosition(moveTo + figureBounds.preciseWidth());
				}
				else {
					moveDelta.setPreciseY(moveTo - figureBounds.preciseY());
					arrangeReq.setPreviousPosition(moveTo + figureBounds.preciseHeight());
				}

				screenToModel(moveDelta);
			}
			else if (request instanceof AlignmentRequest) {
				AlignmentRequest alignReq = (AlignmentRequest) request;
				// The alignment rectangle is copied and translated into the figure's relative
				// coordinates so it can be compared with figureBounds.
				PrecisionRectangle alignRect = new PrecisionRectangle(alignReq.getAlignmentRectangle());
				part.getFigure().translateToRelative(alignRect);

				// Only one axis of moveDelta is replaced; an alignment value outside these six
				// leaves the request's delta unchanged.
				switch (alignReq.getAlignment()) {
				case PositionConstants.LEFT:
					moveDelta.setPreciseX(alignRect.preciseX() - figureBounds.preciseX());
					break;
				// Example: rectangle x 100 width 60, figure x 40 width 20 gives 100 + 30 - 10 - 40
				// = 80. The figure moves to x 120, and its centre 130 matches the rectangle's
				// centre.
				case PositionConstants.CENTER:
					moveDelta.setPreciseX(alignRect.preciseX() +
							alignRect.preciseWidth() / 2.0 - figureBounds.preciseWidth() / 2.0 - figureBounds.preciseX());
					break;
				case PositionConstants.RIGHT:
					moveDelta.setPreciseX(alignRect.preciseX() +
							alignRect.preciseWidth() - figureBounds.preciseWidth() - figureBounds.preciseX());
					break;
				case PositionConstants.TOP:
					moveDelta.setPreciseY(alignRect.preciseY() - figureBounds.preciseY());
					break;
				case PositionConstants.MIDDLE:
					moveDelta.setPreciseY(alignRect.preciseY() +
							alignRect.preciseHeight() / 2.0 - figureBounds.preciseHeight() / 2.0 - figureBounds.preciseY());
					break;
				case PositionConstants.BOTTOM:
					moveDelta.setPreciseY(alignRect.preciseY() +
							alignRect.preciseHeight() - figureBounds.preciseHeight() - figureBounds.preciseY());
					break;
				}
				screenToModel(moveDelta);
			}
			else {
				// For a plain drag or resize, both deltas are first divided by the zoom and then
				// converted to model units.
				moveDelta.performScale(1.0 / zoom);
				sizeDelta.performScale(1.0 / zoom);
				screenToModel(moveDelta);
				screenToModel(sizeDelta);

				Map props = request.getExtendedData();
				// With geometry snapping off on an axis, a nonzero move is reduced by roundToMM of
				// the resulting model position. A zero delta is skipped so an untouched axis is
				// not shifted.
				if (!isGeometrySnap(props, true) && moveDelta.preciseX() != 0) {
					moveDelta.setPreciseX(moveDelta.preciseX() -
							roundToMM(modelBounds.preciseX() + moveDelta.preciseX()));
				}
				if (!isGeometrySnap(props, false) && moveDelta.preciseY() != 0) {
					moveDelta.setPreciseY(moveDelta.preciseY() -
							roundToMM(modelBounds.preciseY() + moveDelta.preciseY()));
				}

				// The same adjustment for the size, based on the resulting model width and height.
				if (!isGeometrySnap(props, true) && sizeDelta.preciseWidth() != 0) {
					sizeDelta.setPreciseWidth(sizeDelta.preciseWidth() -
							roundToMM(modelBounds.preciseWidth() + sizeDelta.preciseWidth()));
				}
				if (!isGeometrySnap(props, false) && sizeDelta.preciseHeight() != 0) {
					sizeDelta.setPreciseHeight(sizeDelta.preciseHeight() -
							roundToMM(modelBounds.preciseHeight() + sizeDelta.preciseHeight()));
				}
			}
			// The part builds the actual bounds change. It is wrapped in a compound labelled after
			// it so guide attachments are executed and undone together with the move.
			Command change = part.createChangeConstraintCommand(moveDelta, sizeDelta);
			CompoundCommand result = new CompoundCommand(change.getLabel());
			result.add(change);

			Map extendedData = request.getExtendedData();
			// The vertical guide is checked first, then the horizontal; each adds a command only
			// when the request names a guide and a ruler provider exists.
			Command attach = getAttachCommand(child, extendedData, false);
			if (attach != null) {
				result.add(attach);
			}
			attach = getAttachCommand(child, extendedData, true);
			if (attach != null) {
				result.add(attach);
			}

			// Without any guide attachment, unwrap hands back the bare change command.
			return result.unwrap();
		}
		else {
			return super.createChangeConstraintCommand(request, child, constraint);
		}
	}

	/**
	 * Gets attach command
	 *
	 * @param child        child to retrieve command for
	 * @param extendedData exteded data of request
	 * @param horizontal   horizontal or vertical orientation
	 * @return attach command if exists
	 */
	private Command getAttachCommand(EditPart child, Map extendedData, boolean horizontal) {
		// The guide index is read from the request's extended data under a snap-to-guides key. A
		// missing key, or no ruler provider on the viewer, yields null.
		Command result = null;
		String keyGuide;

		if (horizontal) {
			keyGuide = "SnapToGuides.HorizontalGuide";
		}
		else {
			keyGuide = "SnapToGuides.VerticalGuide";
		}

		// The stored value must be an Integer, or the cast fails.
		Integer guide = (Integer) extendedData.get(keyGuide);
		if (guide != null) {
			DesignerRulerProvider rulerProvider = getRulerProvider(child, horizontal);
			if (rulerProvider != null) {
				result = rulerProvider.getAttachGuideCommand(guide, (DesignerObject) child.getModel());
			}
		}
		return result;
	}

	/**
	 * Retrieves ruler provider
	 *
	 * @param child      child to get ruler provider for
	 * @param horizontal horizontal or vertical orientation
	 * @return DesignerRulerProvider
	 */
	private DesignerRulerProvider getRulerProvider(EditPart child, boolean horizontal) {
		String key;
		DesignerRulerProvider result;

		// Horizontal guides live on the vertical ruler and vertical guides on the horizontal one,
		// so the keys are crossed.
		if (horizontal) {
			key = DesignerRulerProvider.PROPERTY_VERTICAL_RULER;
		}
		else {
			key = DesignerRulerProvider.PROPERTY_HORIZONTAL_RULER;
		}
		Object value = child.getViewer().getProperty(key);
		// A viewer property that is absent or of another type gives null.
		if (value instanceof DesignerRulerProvider) {
			result = (DesignerRulerProvider) value;
		}
		else {
			result = null;
		}

		return result;
	}

	/**
	 * Not implemented here.
	 *
	 * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#createChangeConstraintCommand(org.eclipse.gef.EditPart,
	 *      java.lang.Object)
	 */
	protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
		return null;
	}

	/**
	 * @see LayoutEditPolicy#getCreateCommand(org.eclipse.gef.requests.CreateRequest) 
	 */
	protected Command getCreateCommand(CreateRequest request) {
		// Poly creation works on a copy of the points, so translating them leaves the request's
		// own list unchanged.
		if (request instanceof PolyCreateRequest) {
			PolyCreateRequest req = (PolyCreateRequest) request;
			PointList points = req.getPoints().getCopy();
			// Fewer than two points cannot form a line, so creation is refused.
			if (points.size() < 2) {
				return UnexecutableCommand.INSTANCE;
			}
			translateRequestPoints(points);

			PolyObject createObject = (PolyObject) request.getNewObject();
			// A polygon needs at least three points, so with two a polyline is created instead.
			if (points.size() == 2 && createObject instanceof PolygonObject) {
				// Cannot create a polygon with only two points
				createObject = new PolylineObject();
			}
			return new CreatePolyCommand((ContainerObject) getHost().getModel(),
				createObject,
				points);
		}
		else {
			Rectangle bounds = (Rectangle) translateToModelConstraint(
				getConstraintFor(request));
			// The constraint is converted into model units after it is translated into layout
			// coordinates. A click has GEF's no size (-1, -1), which scaling would make 0; it is
			// kept, so that CreateCommand gives the object its default size.
			Dimension size = bounds.getSize();
			screenToModel(bounds);
			if (size.width < 0 || size.height < 0) {
				bounds.setSize(size);
			}
			return new CreateCommand((ContainerObject) getHost().getModel(),
				(DesignerObject) request.getNewObject(),
				bounds);
		}
	}

	/**
	 * Translate Request points from screen to model
	 *
	 * @param points point list
	 */
	public void translateRequestPoints(PointList points) {
		// Each point is taken from absolute coordinates into the layout container's client area
		// and shifted by the layout origin. The whole list is then converted to model units.
		IFigure figure = getLayoutContainer();
		for (int i = 0; i < points.size(); i++) {
			Point where = points.getPoint(i);
			figure.translateToRelative(where);
			figure.translateFromParent(where);
			where.translate(getLayoutOrigin().getNegated());
			points.setPoint(where, i);
		}
		screenToModel(points);
	}

	@Override
	public void showTargetFeedback(Request request) {
		// Poly requests draw their own polyline feedback; every other request gets the default
		// feedback.
		if (request instanceof PolyCreateRequest) {
			showPolyCreateFeedback((PolyCreateRequest) request);
		}
		else {
			super.showTargetFeedback(request);
		}
	}

	private void showPolyCreateFeedback(PolyCreateRequest request) {
		PointList points = request.getPoints();
		Polyline figure = getPolyCreateFeedbackFigure();
		PointList figurePoints = figure.getPoints();
		// The figure is rebuilt from translated copies only while it holds fewer points than the
		// request, which happens on the first call. Example: request 2, figure 0 gives a rebuild
		// to 2 points, then the pointer is appended (3). A pointer move with request 2 and figure
		// 3 moves index 2. A new click with request 3 and figure 3 appends again (4).
		if (figurePoints.size() < points.size()) {
			points = points.getCopy();
			for (int i = 0; i < points.size(); i++) {
				Point where = points.getPoint(i);
				translateFeedbackPoint(figure, where);
				points.setPoint(where, i);
			}
			figure.setPoints(points);
			figurePoints = points;
		}
		Point p = request.getLocation();
		translateFeedbackPoint(figure, p);

		// Equal counts mean no trailing pointer point exists yet, so one is appended; otherwise
		// the last point, which follows the pointer, is moved.
		if (points.size() == figurePoints.size()) {
			figure.addPoint(p);
		}
		else {
			figure.setPoint(p, figurePoints.size() - 1);
		}
	}

	/**
	 * Translate point into the coordinates of the feedback figure
	 *
	 * @param figure feedback figure
	 * @param where  point
	 */
	private void translateFeedbackPoint(Polyline figure, Point where) {
		// Same transformation as translateRequestPoints but without the model conversion, so
		// feedback stays in figure coordinates.
		figure.translateToRelative(where);
		figure.translateFromParent(where);
		where.translate(getLayoutOrigin().getNegated());
	}

	private void erasePolyCreateFeedback(PolyCreateRequest request) {
		if (mPolyCreateFeedbackFigure != null) {
			// Clearing the field makes the next poly session create and add a new figure.
			removeFeedback(mPolyCreateFeedbackFigure);
			mPolyCreateFeedbackFigure = null;
		}
	}

	@Override
	public void eraseTargetFeedback(Request request) {
		if (request instanceof PolyCreateRequest) {
			erasePolyCreateFeedback((PolyCreateRequest) request);
		}
		else {
			super.eraseTargetFeedback(request);
		}
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		// If any dragged part is a text chunk, the request is retyped to a plain move and the
		// chunk's parent becomes the target, not the part the superclass would choose. The type
		// change persists on the request.
		if (request instanceof ChangeBoundsRequest) {
			ChangeBoundsRequest cbr = (ChangeBoundsRequest) request;
			List parts = cbr.getEditParts();
			int cnt = parts.size();
			for (int i = 0; i < cnt; i++) {
				EditPart part = (EditPart) parts.get(i);
				if (part instanceof TextChunkEditorPart) {
					request.setType(org.eclipse.gef.RequestConstants.REQ_MOVE);
					return part.getParent();
				}
			}
		}
		return super.getTargetEditPart(request);
	}

	/**
	 * @see XYLayoutEditPolicy#getCommand(org.eclipse.gef.Request) 
	 */
	@Override
	public Command getCommand(Request request) {
		// The type string routes to GEF's resize-children command, which asks for one constraint
		// change per part and so feeds the arrange-equally branch above. The cast requires the
		// request to be an ArrangeEquallyRequest.
		if ("arrange equally".equals(request.getType())) {
			return getResizeChildrenCommand((ArrangeEquallyRequest) request);
		}
		else {
			return super.getCommand(request);
		}
	}
}
