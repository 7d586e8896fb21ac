/*
 * Builds the command for a drag of selected parts, choosing the request type from the drag state:
 * clone, move within the target, or orphan to another parent. For a non-clone drag of several
 * parts, the parts are split into moves and reparents. Each group is sorted top to bottom by
 * figure y and processed separately on the shared request, and orphans then get an add-children
 * command from the target. The result runs between the editor's startExecution and endExecution
 * calls.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts;

import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.commands.DropCompoundCommand;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;

public class UIContributionDragEditPartTracker extends DragEditPartsTracker {

	private UIContributionEditor mEditor;

	/**
	 * Orders parts by figure top y, ascending. Equal y returns 0, and Collections.sort is stable,
	 * so such parts keep their operation-set order.
	 */
	class EditPartsComp implements Comparator<EditPart> {

		@Override
		public int compare(EditPart ep1, EditPart ep2) {
			GraphicalEditPart gep1 = (GraphicalEditPart) ep1;
			GraphicalEditPart gep2 = (GraphicalEditPart) ep2;
			if (gep1.getFigure().getBounds().y > gep2.getFigure().getBounds().y) {
				return 1;
			} else if (gep1.getFigure().getBounds().y == gep2.getFigure().getBounds().y) {
				return 0;
			} else {
				return -1;
			}
		}

	}

	/**
	 * Constructor for UIContributionDragEditPartTracker.
	 * 
	 * @param sourceEditPart
	 * @param editor
	 */
	public UIContributionDragEditPartTracker(EditPart sourceEditPart, UIContributionEditor editor) {
		super(sourceEditPart);
		mEditor = editor;
	}

	@Override
	protected Command getCommand() {

		DropCompoundCommand command = new DropCompoundCommand(mEditor);
		command.setDebugLabel("Drag Object Tracker");// debug only

		Iterator iter = getOperationSet().iterator();
		Request request = getTargetRequest();

		// Clone takes precedence over move; any drag that is not a move is treated as removing the
		// parts from their parent.
		if (isCloneActive()) {
			request.setType(REQ_CLONE);
		} else if (isMove()) {
			request.setType(REQ_MOVE);
		} else {
			request.setType(REQ_ORPHAN);
		}

		// A single part, or any clone, goes straight to processRequest without splitting.
		if (getOperationSet().size() > 1 && !REQ_CLONE.equals(request.getType())) {

			final List<EditPart> editPartsToMove = new ArrayList<EditPart>();
			final List<EditPart> editPartsToReparent = new ArrayList<EditPart>();

			while (iter.hasNext()) {
				final EditPart editPart = (EditPart) iter.next();

				if (isMove(editPart)) {
					editPartsToMove.add(editPart);
				} else {
					editPartsToReparent.add(editPart);
				}
			}

			if (!editPartsToMove.isEmpty()) {
				// Example: parts at y 40, 10 and 25 are processed in the order 10, 25, 40. The
				// shared request temporarily names only this list and carries this group's type.
				Collections.sort(editPartsToMove, new EditPartsComp());
				((ChangeBoundsRequest) request).setEditParts(editPartsToMove);
				((ChangeBoundsRequest) request).setType(REQ_MOVE);
				processRequest(command, editPartsToMove.iterator(), request);
			}

			if (!editPartsToReparent.isEmpty()) {
				Collections.sort(editPartsToReparent, new EditPartsComp());
				((ChangeBoundsRequest) request).setEditParts(editPartsToReparent);
				((ChangeBoundsRequest) request).setType(REQ_ORPHAN);
				processRequest(command, editPartsToReparent.iterator(), request);
			}
			((ChangeBoundsRequest) request).setEditParts(getOperationSet());
		} else {
			processRequest(command, iter, request);
		}
		

		return command.unwrap();
	}

	private void processRequest(CompoundCommand command, Iterator iter, Request request) {
		// While cloning, the dragged parts add no commands; only the target's command below is
		// used.
		if (!isCloneActive()) {
			while (iter.hasNext()) {

				final EditPart editPart = (EditPart) iter.next();
				
				command.add(editPart
						.getCommand(request));
			}
		}

		// An orphan request is turned into add-children and sent to the target, so each reparent
		// pairs removal from the old parent with addition to the new one. With no target the
		// compound receives UnexecutableCommand and the drop is refused.
		if (REQ_ORPHAN.equals(request.getType()) || isCloneActive()) {
			if (!isCloneActive()) {
				request.setType(REQ_ADD_CHILDREN);
			}

			if (getTargetEditPart() == null) {
				command.add(UnexecutableCommand.INSTANCE);
			} else {
				command.add(getTargetEditPart()
						.getCommand(getTargetRequest()));
			}
		}
	}

	/**
	 * Walks up from ep toward the target and returns true once some part on the way is a selected
	 * direct child of the target. Example: a selected part whose parent is the target is a move,
	 * and a part nested inside another group is not.
	 */
	protected boolean isMove(EditPart ep) {
		while (ep != getTargetEditPart() && ep != null) {
			if (ep.getParent() == getTargetEditPart() && ep.getSelected() != EditPart.SELECTED_NONE) {
				return true;
			}
			ep = ep.getParent();
		}
		return false;
	}

	@Override
	protected void executeCommand(Command command) {
		// endExecution runs in finally, so the editor leaves its execution state even when the
		// command throws.
		mEditor.startExecution();
		try {
			super.executeCommand(command);
		} finally {
			mEditor.endExecution();
		}
	}

}
