/*
 * Checks page nodes (PAGE) and the ENV_GROUP environment group directly under one, following the
 * same pattern as ValidateOverlays but with page-specific lists. A page may hold only CHILD_TYPES,
 * exactly one ENV_GROUP placed first, and at most one 0x00D3AFAF child. ENV_GROUP has the same
 * value as in ValidateOverlays, so the parent type given in @WithAFPNodes is what separates page
 * groups from overlay groups.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationHelper;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Some rules for pages and their active environment groups
 */
public class ValidatePages {

	private static final int PAGE = 0x00D3A8AF;

	private static final int ENV_GROUP = 0x00D3A8C9;

	private static final List<Integer> CHILD_TYPES = Arrays.asList(ENV_GROUP, 0x00D3AFC3, 0x00D3AFAF, 0x00D3AFD8, 0x00D3AF5F, 0x00D3B490, 0x00D3A090, 0x00D3A8EB, 0x00D3A8BB, 0x00D3A8FB, 0x00D3A87B, 0x00D3A892,
			0x00D3A89B);

	/**
	 * Unlike the overlay list, this one also admits 0x00D3ABAF and 0x00D3ABD8. Each entry's
	 * position sets the order that validateOrder expects.
	 */
	private static final List<Integer> ENV_CHILD_TYPES = Arrays.asList(0x00D3A7A8, 0x00D3B18A, 0x00D3AB8A, 0x00D3ABC3, 0x00D3ABAF, 0x00D3ABD8, 0x00D3B15F, 0x00D3A6AF, 0x00D3A66B, 0x00D3AC6B, 0x00D3A69B,
			0x00D3B19B);

	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@AFPValidation
	public void validatePage(@WithAFPNodes(PAGE) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(CHILD_TYPES);

		helper.validateContainsOneChildOfType(ENV_GROUP);
		checkActiveEnvGroupIsTheFirstChild(node);

		helper.validateContainsAtMostOneChildOfType(0x00D3AFAF);
	}

	/**
	 * Only the first child is compared. A page whose single ENV_GROUP sits later gets this error
	 * while still passing the exactly-one count.
	 */
	private void checkActiveEnvGroupIsTheFirstChild(AFPObjectNode node) {
		if (!node.getChildren().isEmpty()) {
			AFPNode firstChild = AFPValidationUtils.firstChild(node);

			if (firstChild != null && firstChild.getTypeID() != ENV_GROUP) {
				mContext.logError(node, "The first child must be %s, but was %s", AFPValidationUtils.typeAsString(ENV_GROUP),
						AFPValidationUtils.typeAsString(firstChild.getTypeID()));
			}
		}
	}

	@AFPValidation
	public void validateEnvGroup(@WithAFPNodes(value = ENV_GROUP, parent = PAGE) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(ENV_CHILD_TYPES);
		helper.validateOrder(ENV_CHILD_TYPES);

		helper.validateContainsAtMostOneChildOfType(0x00D3A7A8);
		helper.validateContainsAtMostOneChildOfType(0x00D3ABAF);
		helper.validateContainsAtMostOneChildOfType(0x00D3A66B);
		helper.validateContainsAtMostOneChildOfType(0x00D3AC6B);

		helper.validateContainsOneChildOfType(0x00D3A6AF);

		// A 0x00D3A89B child directly under the page turns one of 0x00D3B19B and 0x00D3A69B in the
		// group from optional into mandatory.
		boolean hasPresentationText = AFPValidationUtils.containsChild(node.getParent(), 0x00D3A89B);

		if (hasPresentationText) {
			helper.validateContainsOneChildOfType(0x00D3B19B, 0x00D3A69B);
		} else {
			helper.validateContainsAtMostOneChildOfType(0x00D3B19B, 0x00D3A69B);
		}
	}
}
