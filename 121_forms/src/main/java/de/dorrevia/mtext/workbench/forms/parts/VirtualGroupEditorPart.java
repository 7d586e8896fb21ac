/*
 * Edit part for a virtual group, drawn with a VirtualGroupRectangleFigure, that places its child
 * parts relative to its own position. Each time its bounds are refreshed, every child whose model
 * is a DesignerObject gets a new layout constraint. That constraint is the child model's bounds
 * turned into screen coordinates by VGUtils and then shifted by this part's bounds.
 * refreshChildrenBounds runs the same path. The property descriptors come from the shared
 * VirtualGroup descriptor set.
 */
package de.dorrevia.mtext.workbench.forms.parts;

import de.dorrevia.mtext.workbench.forms.VGUtils;
import de.dorrevia.mtext.workbench.forms.figures.VirtualGroupRectangleFigure;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class VirtualGroupEditorPart extends SimpleObjectEditorPart {
	public VirtualGroupEditorPart(SimpleObject model) {
		super(model);
	}
	
	/**
	 * Create the figure to be used for this part
	 */
	protected IFigure createFigure() {
		return new VirtualGroupRectangleFigure();
	}

	public void refreshChildrenBounds() {
		refreshBounds();
	}
	
	protected void refreshBounds() {
		// The group's own bounds are refreshed before the children, whose offsets below are
		// computed from getBounds().
		super.refreshBounds();
		
		List kids = getChildren();
		int size = kids.size();

		for (int i = 0; i < size; i++) {
			AbstractGraphicalEditPart editPart = (AbstractGraphicalEditPart) kids.get(i);
			Object childModel = editPart.getModel();
			
			// Children whose model is not a DesignerObject are skipped and keep their current
			// constraint.
			if (childModel instanceof DesignerObject) {
				updateChildLayoutConstraint(editPart, (DesignerObject) childModel);
			}
		}
	}

	private void updateChildLayoutConstraint(
			AbstractGraphicalEditPart editPart, DesignerObject childModel) {
		Rectangle layoutBounds = prepareChildLayoutBounds(childModel.getBounds());
		setLayoutConstraint(editPart, editPart.getFigure(), layoutBounds);
	}

	private Rectangle prepareChildLayoutBounds(Rectangle childModelBounds) {
		Rectangle newLayoutBounds = VGUtils.createUpdatedScreenRectangle(childModelBounds);

		// Only the origin is made relative; width and height stay as converted. Example: a child
		// at screen (120, 80) inside a group at (100, 50) gets the constraint origin (20, 30).
		Rectangle vgEditPartBounds = getBounds();

		// localise new bounds of child : substract bounds of virtual
		// group itself
		newLayoutBounds.x -= vgEditPartBounds.x;
		newLayoutBounds.y -= vgEditPartBounds.y;
		
		return newLayoutBounds;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		IPropertyDescriptor[] propertyDescriptors = PropertySourceDescriptors.VirtualGroup.INSTANCE.getPropertyDescriptors();
		
		return propertyDescriptors;
	}

	

}
