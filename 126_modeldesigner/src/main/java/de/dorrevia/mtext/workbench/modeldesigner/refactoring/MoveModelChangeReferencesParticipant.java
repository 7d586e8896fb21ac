/*
 * Passes the moved element, a new ModelChangeReferencesHelper and the MODEL resource type to the
 * inherited init, which decides whether it takes part; getName reads its displayed title from the
 * message bundle.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.searchtree.refactoring.AbstractChangeReferencesMoveParticipant;

/**
 * Move participant that updates references to moved model files.
 */
public class MoveModelChangeReferencesParticipant extends AbstractChangeReferencesMoveParticipant {

	@Override
	protected boolean initialize(Object element) {
		return init(element, new ModelChangeReferencesHelper(), WorkbenchResourceType.MODEL);
	}

	@Override
	public String getName() {
		return Messages.getString("MoveModelChangeReferencesParticipant.CHANGE_MODEL_REFERENCES_TITLE");
	}
}
