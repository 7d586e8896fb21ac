/*
 * Edit policy that gives each point of a poly shape its own drag handle and turns those drags into
 * point moves. Handles are made one per model point. Dragging one sends a PolyNodeRequest: its
 * feedback is a three-point polyline through the moved point and its neighbours, and its command
 * is a MovePolyNodeCommand for the new location. The feedback figure is created on first use and
 * discarded when feedback is erased.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.model.PolyObject;
import de.dorrevia.mtext.workbench.forms.model.command.MovePolyNodeCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;

/**
 * Policy that shows the points of a polyline and allows to edit them.
 */
public class PolyEditorHandlesPolicy extends SelectionHandlesEditPolicy {

	private final PolyEditorPart mOwner;
	
	/**
	 * Request type used by the handles' trackers and matched by showSourceFeedback.
	 */
	static final String REQ_MOVE_POLY_NODE = "move poly node";
		
	private Polyline mDragFeedbackFigure = null;
	
	public PolyEditorHandlesPolicy(PolyEditorPart owner) {
		this.mOwner = owner;
	} 
		
	@Override
	protected List createSelectionHandles() {
		List result = new ArrayList();
		
		// if my part is part of a group, handles are not shown
		if (mOwner.getParent() instanceof GroupEditorPart)
			return result;

		// One handle per point, keyed by its index: three points give handles 0, 1 and 2.
		PolyObject model = (PolyObject)mOwner.getModel();
		Point[] points = model.getPoints();
		for (int i = 0; i < points.length; i++) {
			result.add(new PolyNodeHandle(mOwner, i));
		}	
		
		return result;
	}

	@Override
	public Command getCommand(Request request) {
		if (request instanceof PolyNodeRequest) {
			PolyNodeRequest rq = (PolyNodeRequest)request;
			PolyEditorPart source = rq.getSource();
			PolyObject sourceModel = (PolyObject)source.getModel();
			Dimension delta = rq.getDelta();
			int index = rq.getIndex();
			// The point is taken to absolute coordinates, shifted by the drag delta there and
			// brought back, so the command gets a location in the part's own coordinates.
			Point location = source.getPoint(index);
			source.translateToAbsolute(location);
			location.translate(delta);
			source.translateToRelative(location);
			return new MovePolyNodeCommand(sourceModel, rq.getIndex(), location);
		}

		return super.getCommand(request);
	}

	Polyline getDragFeedbackFigure() {
		// Created and added to the feedback layer once, then reused until eraseSourceFeedback
		// clears it.
		if (mDragFeedbackFigure == null) {
			mDragFeedbackFigure = new Polyline();
			addFeedback(mDragFeedbackFigure);
		}
		return mDragFeedbackFigure;
	}

	private void translatePoint(PolyEditorPart part, IFigure feedback,
			Point point, Dimension delta) {
		part.translateToAbsolute(point);
		if (delta != null) {
			point.translate(delta);
		}
		feedback.translateToRelative(point);
	}

	void showMovePolyNodeFeedback(PolyNodeRequest request) {
		PolyEditorPart part = request.getSource();
		int index = request.getIndex();
		int pointCount = part.getPointCount();
		// No feedback for fewer than two points, since there are no neighbours to draw.
		if (pointCount < 2) return;
			
		// Neighbours wrap around: with four points, index 0 uses points 3 and 1, and index 3 uses
		// points 2 and 0.
		Point prev = index > 0 ? part.getPoint(index-1) : part.getPoint(pointCount-1);
		Point current = part.getPoint(index);
		Point next = index < pointCount - 1 ? part.getPoint(index+1) : part.getPoint(0);
		
		Polyline feedback = getDragFeedbackFigure();
		translatePoint(part, feedback, prev, null);
		Dimension delta = request.getDelta();
		// The delta is converted to model units before it is added; the three points are then
		// converted back to screen units together.
		DesignerXYLayoutPolicy.screenToModel(delta);
		translatePoint(part, feedback, current, delta);
		translatePoint(part, feedback, next, null);
		PointList points = new PointList();
		points.addPoint(prev);
		points.addPoint(current);
		points.addPoint(next);
		
		DesignerXYLayoutPolicy.modelToScreen(points);
		
		feedback.setPoints(points);
	}

	
	public void eraseSourceFeedback(Request request) {
		if (mDragFeedbackFigure != null) {
			removeFeedback(mDragFeedbackFigure);
			mDragFeedbackFigure = null;
		}
	}

	public void showSourceFeedback(Request request) {
		if (REQ_MOVE_POLY_NODE.equals(request.getType()))
			showMovePolyNodeFeedback((PolyNodeRequest)request);
	}

	@Override
	public void removeSelectionHandles() {
		// Made public, like addSelectionHandles, for callers in this package.
		super.removeSelectionHandles();
	}

	@Override
	public void addSelectionHandles() {
		// Made public so that PolyEditorPart.refreshBounds can call it from this package.
		super.addSelectionHandles();
	}

}
