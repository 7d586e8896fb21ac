/*
 * Red overlay that marks the source of a move. It finds its target edit part among its siblings by
 * model equality and refreshes that target whenever its own bounds or properties change. Both
 * source and target are drawn highlighted when either one is selected.
 */
package de.dorrevia.mtext.workbench.markingdesigner.parts;

import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaDesignerObject;

import org.eclipse.gef.EditPart;
import org.eclipse.swt.graphics.Color;

public class MoveAreaSourceEditPart extends AbstractModificationEditPart {

	public MoveAreaSourceEditPart(AbstractDesignerObject model) {
	  super(model);
	}
	
	@Override
	protected Color getBorderColor() {
		return SystemColor.BLACK;
	}
	
	@Override
	protected org.eclipse.swt.graphics.Color getBackgroundColor() {
		return SystemColor.RED;
	}
	
	@Override
	protected void refreshVisualProperties() {
		super.refreshVisualProperties();
		AbstractModificationEditPart moveAreaTargetEditPart = getMoveAreaTargetEditPart();
		if (moveAreaTargetEditPart != null) {
			moveAreaTargetEditPart.refreshVisualProperties();
		}
	}

	/**
	 * Scans the parent's children on every call, comparing each child's model with the source's
	 * target. It assumes the parent is a ModelContainerEditPart with only AbstractEditPart
	 * children, and returns null if no match is found.
	 */
	private AbstractModificationEditPart getMoveAreaTargetEditPart() {
		for(Object editPartObj : ((ModelContainerEditPart) getParent()).getChildren()) {
			AbstractEditPart editPart = (AbstractEditPart) editPartObj;
			if (editPart.getModel().equals(((MoveAreaDesignerObject) mModelObject).getTarget())) {
				return (AbstractModificationEditPart) editPart;
			}
		}
		return null;
	}
	
	@Override
	protected void refreshBounds() {
		super.refreshBounds();
		AbstractModificationEditPart moveAreaTargetEditPart = getMoveAreaTargetEditPart();
		if (moveAreaTargetEditPart != null) {
			moveAreaTargetEditPart.refreshVisualProperties();
		}
	}
	
	@Override
	protected int getAlpha() {
		AbstractModificationEditPart target = getMoveAreaTargetEditPart();
		// Highlighted if either side is selected. For example, with the source unselected and the
		// target selected, this returns 150. With no target and nothing selected, it returns 100.
		return (getSelected() == EditPart.SELECTED_NONE && (target == null|| target.getSelected() == EditPart.SELECTED_NONE)) ? 
				NOT_SELECTED_ALPHA : SELECTED_ALPHA;  
	}
	
	@Override
	public void setSelected(int value) {
	  super.setSelected(value);
	  AbstractModificationEditPart target = getMoveAreaTargetEditPart();
	  if (target != null) {
	    // The target's alpha is not tied to this selection, so it is repainted to show the change.
	    target.getFigure().repaint();
	  }
	}
}
