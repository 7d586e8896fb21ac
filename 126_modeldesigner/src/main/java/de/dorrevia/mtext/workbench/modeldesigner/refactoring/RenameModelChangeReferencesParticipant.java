/*
 * Passes the renamed element, a new ModelChangeReferencesHelper and the MODEL resource type to the
 * inherited init, which decides whether it takes part; its displayed name reuses the model move
 * participant's message key.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.searchtree.refactoring.AbstractChangeReferencesRenameParticipant;

/**
 * Rename participant that updates references to renamed model files.
 */
public class RenameModelChangeReferencesParticipant extends AbstractChangeReferencesRenameParticipant {

	@Override
	protected boolean initialize(Object element) {
		return init(element, new ModelChangeReferencesHelper(), WorkbenchResourceType.MODEL);
	}

	@Override
	public String getName() {
		return Messages.getString("MoveModelChangeReferencesParticipant.CHANGE_MODEL_REFERENCES_TITLE");
	}
}
