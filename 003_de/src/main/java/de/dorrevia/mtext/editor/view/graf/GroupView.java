/*
 * Composite view over a Group model. At construction it builds one child view per component
 * through the factory, keeping component order. Rendering, bounding boxes, transformation and hit
 * testing are all passed on to the children in that order. transform first transforms the group's
 * own model and then gives the children the transformed group's matrix instead of the incoming
 * one.
 */
package de.dorrevia.mtext.editor.view.graf;

import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.graf.Geometry;
import de.dorrevia.mtext.editor.model.graf.GrafObject;
import de.dorrevia.mtext.editor.model.graf.Group;

import java.util.ArrayList;

public class GroupView extends GrafObjectView {

	private ArrayList mComponents = new ArrayList();
	
	public GroupView(GrafObject model, GrafObjectViewFactory factory) {
		super(model);
		
		mComponents = new ArrayList();

		// A model that is not a Group gives a view with no children.
		if (model instanceof Group) {
			createViews((Group) model, factory);
		}
	}
	
	protected void createViews(Group model, GrafObjectViewFactory factory) {
		int size = model.getComponentsCount();
		for (int i = 0; i < size; i++) {
			GrafObjectView view = factory.modelToView(model.getComponent(i));
			addChild(view);
		}
	}

	private void addChild(GrafObjectView component) {
		mComponents.add(component);
	}

	public int getChildCount() {
		return mComponents.size();
	}
	
	public GrafObjectView getChild(int index) {
		return (GrafObjectView) mComponents.get(index);
	}
	
	
	/**
	 * Empty only if every child is empty, so a group with no children counts as empty and draws
	 * nothing.
	 */
	public boolean isEmpty() {
		int size = getChildCount();
		for(int i = 0; i < size; i++) {
			GrafObjectView child = getChild(i);
			if (!child.isEmpty()) {
				return false;
			}
		}

		
		return true;
	}

	public void render(Device device, Rectangle clipRect, int x, int y, boolean selected) {

		if (isEmpty()) {
			return;
		}

		int size = getChildCount();
		
		for(int i = 0; i < size; i++) {
			GrafObjectView grView  = getChild(i);
			grView.render(device, clipRect, x, y, selected);
		}
	}

	public void renderBoundingBox(Device device, Rectangle clipRect, int x, int y) {
		
		// The group's own box is drawn first, and the children's boxes are drawn over it.
		super.renderBoundingBox(device, clipRect, x, y);
		
		int size = getChildCount();
		for(int i = 0; i < size; i++) {
			GrafObjectView grView  = getChild(i);
			grView.renderBoundingBox(device, clipRect, x, y);
		}
	}
	

	public void transform(Geometry.Matrix2DHfloat matrix) {
		mTransformedModel = mModel.getTransformed(matrix);
		// Children receive the matrix of the transformed group, not the matrix passed in here.
		Geometry.Matrix2DHfloat newMatrix =  ((Group) mTransformedModel).getTransformationMatrix();
		
		int size = getChildCount();
		for(int i = 0; i < size; i++) {
			GrafObjectView grView  = getChild(i);
			grView.transform(newMatrix);
		}
	}
	
	/**
	 * True as soon as any child contains the point; a group with no children never matches.
	 */
	public boolean isInsideBoundaries(int x, int y) {
		
		for (int i = 0; i < getChildCount(); i++) {
			GrafObjectView view = getChild(i);
			if (view.isInsideBoundaries(x, y)) {
				return true;
			}
		}

		return false;
	}
}
