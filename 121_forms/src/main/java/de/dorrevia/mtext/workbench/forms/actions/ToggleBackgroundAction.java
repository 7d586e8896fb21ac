/*
 * A checkable action that shows or hides the "Background layer" figure layer of a scalable root
 * edit part and keeps its check mark equal to that layer's visibility.
 */
package de.dorrevia.mtext.workbench.forms.actions;

import de.dorrevia.mtext.workbench.forms.Messages;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.jface.action.Action;

public class ToggleBackgroundAction extends Action {

	private final ScalableRootEditPart mRootPart;

	public static final String ACTION_ID = "ToggleBackgroundAction";

	/**
	 * Instantiates the action
	 * 
	 * @param rootPart The editpart
	 */
	public ToggleBackgroundAction(ScalableRootEditPart rootPart) {
		super(Messages.getString("ToggleBackgroundAction.Caption"));
		setId(ACTION_ID);
		mRootPart = rootPart;
		updateState();
	}

	/**
	 * Copies the layer's visibility into the checked state. If the root part has no such layer,
	 * the state is left as it was.
	 */
	private void updateState() {
		IFigure layer = mRootPart.getLayer("Background layer");
		if (layer != null) {
			setChecked(layer.isVisible());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	@Override
	public void run() {
		IFigure layer = mRootPart.getLayer("Background layer");
		if (layer != null) {
			layer.setVisible(!layer.isVisible());
			updateState();
		}
	}
}
