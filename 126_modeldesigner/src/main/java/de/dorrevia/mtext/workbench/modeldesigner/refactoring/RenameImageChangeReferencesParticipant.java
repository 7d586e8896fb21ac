/*
 * Joins renames of image files by passing the element, a new ImageChangeReferencesHelper and the
 * IMAGE resource type to the inherited init; its title reuses the image move participant's message
 * key.
 */
package de.dorrevia.mtext.workbench.modeldesigner.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.modeldesigner.Messages;
import de.dorrevia.mtext.workbench.searchtree.refactoring.AbstractChangeReferencesRenameParticipant;

public class RenameImageChangeReferencesParticipant extends AbstractChangeReferencesRenameParticipant {

	@Override
	protected boolean initialize(Object element) {
		return init(element, new ImageChangeReferencesHelper(), WorkbenchResourceType.IMAGE);
	}

	@Override
	public String getName() {
		return Messages.getString("MoveImageChangeReferencesParticipant.CHANGE_IMAGE_REFERENCES_TITLE");
	}

}
