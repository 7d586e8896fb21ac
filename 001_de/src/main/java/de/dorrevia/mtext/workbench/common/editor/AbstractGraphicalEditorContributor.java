/*
 * Supplies the shared graphical actions for a multipage editor as a delegate of
 * AbstractMultipageEditorContributor. buildActions registers zoom, delete, undo, redo, alignment,
 * grid, snap, match-size and clipboard retarget actions and records the global action keys the
 * owner later binds to the active editor. It also stores the workbench page that the lazily
 * created zoom combo needs, and on each page switch points that combo at the new page's
 * ZoomManager.
 */
package de.dorrevia.mtext.workbench.common.editor;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.gef.ui.actions.AlignmentRetargetAction;
import org.eclipse.gef.ui.actions.DeleteRetargetAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.MatchHeightRetargetAction;
import org.eclipse.gef.ui.actions.MatchWidthRetargetAction;
import org.eclipse.gef.ui.actions.RedoRetargetAction;
import org.eclipse.gef.ui.actions.UndoRetargetAction;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.gef.ui.actions.ZoomInRetargetAction;
import org.eclipse.gef.ui.actions.ZoomOutRetargetAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.LabelRetargetAction;
import org.eclipse.ui.actions.RetargetAction;

public class AbstractGraphicalEditorContributor implements AbstractMultipageEditorContributorDelegate {

	/**
	 * Set only in buildActions; createZoomCombo uses it, so buildActions must run before the combo
	 * is first requested.
	 */
	private IWorkbenchPage mPage;
	private ZoomComboContributionItem mZoomCombo;

	/**
	 * @see de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributorDelegate#buildActions(de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributor)
	 */
	public void buildActions(AbstractMultipageEditorContributor target) {
		mPage = target.getPage();

		IWorkbenchWindow workbenchWindow = target.getPage().getWorkbenchWindow();

		// Each addRetargetAction call registers the action, adds it to the page as a part listener
		// and records its id as a global action key.
		target.addRetargetAction(new ZoomInRetargetAction());
		target.addRetargetAction(new ZoomOutRetargetAction());

		target.addRetargetAction(new DeleteRetargetAction());

		target.addRetargetAction(new UndoRetargetAction());
		target.addRetargetAction(new RedoRetargetAction());

		target.addRetargetAction(new AlignmentRetargetAction(PositionConstants.LEFT));
		target.addRetargetAction(new AlignmentRetargetAction(PositionConstants.CENTER));
		target.addRetargetAction(new AlignmentRetargetAction(PositionConstants.RIGHT));
		target.addRetargetAction(new AlignmentRetargetAction(PositionConstants.TOP));
		target.addRetargetAction(new AlignmentRetargetAction(PositionConstants.MIDDLE));
		target.addRetargetAction(new AlignmentRetargetAction(PositionConstants.BOTTOM));

		target.addRetargetAction(new ToggleGridRetargetAction());
		target.addRetargetAction(new ToggleSnapToGeometryRetargetAction());
		target.addRetargetAction(new MatchWidthRetargetAction());
		target.addRetargetAction(new MatchHeightRetargetAction());

		// The casts rely on these factories returning retarget actions; any other action type
		// would throw here.
		target.addRetargetAction((RetargetAction) ActionFactory.CUT.create(workbenchWindow));
		target.addRetargetAction((RetargetAction) ActionFactory.COPY.create(workbenchWindow));
		target.addRetargetAction((RetargetAction) ActionFactory.PASTE.create(workbenchWindow));

		// The action keys are kept in a set, so ids already added by addRetargetAction are not
		// duplicated.
		target.addActionKey(ActionFactory.CUT.getId());
		target.addActionKey(ActionFactory.COPY.getId());
		target.addActionKey(ActionFactory.PASTE.getId());

		// These keys get handlers only from the active editor's getAction, since no retarget
		// action is created for them here.
		target.addActionKey(ActionFactory.PRINT.getId());

		target.addActionKey(ActionFactory.SELECT_ALL.getId());
		target.addActionKey(ActionFactory.DELETE.getId());
	}

	/**
	 * Check-box retarget action bound to the GEF grid-visibility id; the active part supplies the
	 * real handler.
	 */
	private static class ToggleGridRetargetAction extends LabelRetargetAction {
		public ToggleGridRetargetAction() {
			super(GEFActionConstants.TOGGLE_GRID_VISIBILITY, GEFMessages.ToggleGrid_Label, IAction.AS_CHECK_BOX);
			setToolTipText(GEFMessages.ToggleGrid_Tooltip);
			setChecked(isChecked());
		}
	}

	/**
	 * Check-box retarget action bound to the GEF snap-to-geometry id.
	 */
	private static class ToggleSnapToGeometryRetargetAction extends LabelRetargetAction {
		public ToggleSnapToGeometryRetargetAction() {
			super(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY, GEFMessages.ToggleSnapToGeometry_Label,
					IAction.AS_CHECK_BOX);
			setToolTipText(GEFMessages.ToggleSnapToGeometry_Tooltip);
			setChecked(isChecked());
		}
	}

	/**
	 * Public, unlike the two above, and not registered by buildActions; other code must add it
	 * itself.
	 */
	public static class ToggleRulerVisibilityRetargetAction extends LabelRetargetAction {
		public ToggleRulerVisibilityRetargetAction() {
			super(GEFActionConstants.TOGGLE_RULER_VISIBILITY, GEFMessages.ToggleRulerVisibility_Label,
					IAction.AS_CHECK_BOX);
			setToolTipText(GEFMessages.ToggleRulerVisibility_Tooltip);
			setChecked(isChecked());
		}
	}

	/**
	 * Creates the zoom combo for the current page.
	 */
	protected void createZoomCombo() {
		// The combo offers these three fit modes as named choices.
		String[] zoomStrings = { ZoomManager.FIT_ALL, ZoomManager.FIT_HEIGHT, ZoomManager.FIT_WIDTH };
		mZoomCombo = new ZoomComboContributionItem(mPage, zoomStrings);
	}

	/**
	 * Returns the zoom combo, creating it on first access.
	 */
	public ZoomComboContributionItem getZoomCombo() {
		// Created on first access, so calling this before buildActions builds the combo with a
		// null page.
		if (mZoomCombo == null)
			createZoomCombo();
		return mZoomCombo;
	}

	/**
	 * Called when the editor's active page changes.
	 */
	public void setActivePage(IEditorPart part) {
		// Does nothing until the combo exists; a null part leaves the combo on its previous zoom
		// manager.
		if (mZoomCombo != null && part != null) {
			// A page without a ZoomManager adapter passes null, which detaches the combo.
			ZoomManager zoomAdapter = part.getAdapter(ZoomManager.class);
			mZoomCombo.setZoomManager(zoomAdapter);
		}
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributorDelegate#contributeToMenu(org.eclipse.jface.action.IMenuManager)
	 */
	public void contributeToMenu(IMenuManager menuManager) {
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributorDelegate#getAction(org.eclipse.ui.IEditorPart, java.lang.String)
	 */
	public IAction getAction(IEditorPart editor, String actionID) {
		// Returning null lets the owner's getAction move on to the next delegate.
		return null;
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.workbench.common.editor.AbstractMultipageEditorContributorDelegate#setActiveEditor(org.eclipse.ui.IEditorPart)
	 */
	public void setActiveEditor(IEditorPart part) {
	}
}
