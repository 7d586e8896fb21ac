/*
 * Joins moves of image files by passing the element, a new ImageChangeReferencesHelper and the
 * IMAGE resource type to the inherited init, which decides whether it participates; its title
 * comes from the message bundle.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.searchtree.refactoring.AbstractChangeReferencesMoveParticipant;

public class MoveImageChangeReferencesParticipant extends AbstractChangeReferencesMoveParticipant {

	@Override
	protected boolean initialize(Object element) {
		return init(element, new ImageChangeReferencesHelper(), WorkbenchResourceType.IMAGE);
	}

	@Override
	public String getName() {
		return Messages.getString("MoveImageChangeReferencesParticipant.CHANGE_IMAGE_REFERENCES_TITLE");
	}

}
