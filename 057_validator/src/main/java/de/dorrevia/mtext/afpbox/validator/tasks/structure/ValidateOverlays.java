/*
 * Checks overlay nodes (OVERLAY) and the ENV_GROUP environment group directly under one. An
 * overlay may hold only CHILD_TYPES and must hold exactly one ENV_GROUP, which must be its first
 * child. The group's own children are limited and ordered by ENV_CHILD_TYPES, with per-type count
 * rules. Whether the group must carry one of 0x00D3B19B or 0x00D3A69B depends on whether the
 * overlay also holds a 0x00D3A89B child, the type that ValidatePresentationTextObjects checks.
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
 * Some rules for overlays and their active environment groups
 */
public class ValidateOverlays {

	private static final int OVERLAY = 0x00D3A8DF;

	private static final int ENV_GROUP = 0x00D3A8C9;

	private static final List<Integer> CHILD_TYPES = Arrays.asList(ENV_GROUP, 0x00D3B490, 0x00D3A090, 0x00D3A8EB, 0x00D3A8BB, 0x00D3A8FB, 0x00D3A87B, 0x00D3A89B, 0x00D3A892, 0x00D3AFC3, 0x00D3AF5F);

	private static final List<Integer> ENV_CHILD_TYPES = Arrays.asList(0x00D3A7A8, 0x00D3B18A, 0x00D3AB8A, 0x00D3ABC3, 0x00D3B15F, 0x00D3A6AF, 0x00D3A66B, 0x00D3AC6B, 0x00D3A69B, 0x00D3B19B);

	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@AFPValidation
	public void validateOverlay(@WithAFPNodes(OVERLAY) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(CHILD_TYPES);

		helper.validateContainsOneChildOfType(ENV_GROUP);

		checkActiveEnvGroupIsTheFirstChild(node);
	}

	/**
	 * Logs against the overlay rather than the child, naming both the expected and the found type.
	 * A childless overlay is skipped here, and its missing group is left to
	 * validateContainsOneChildOfType.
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
	public void validateEnvGroup(@WithAFPNodes(value = ENV_GROUP, parent = OVERLAY) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(ENV_CHILD_TYPES);
		// Besides limiting the members, ENV_CHILD_TYPES also sets the order in which the group's
		// children must appear.
		helper.validateOrder(ENV_CHILD_TYPES);

		helper.validateContainsAtMostOneChildOfType(0x00D3A7A8);
		helper.validateContainsAtMostOneChildOfType(0x00D3A66B);
		helper.validateContainsAtMostOneChildOfType(0x00D3AC6B);

		helper.validateContainsOneChildOfType(0x00D3A6AF);

		// Looks at the overlay, which is the group's parent, for a 0x00D3A89B child, not at the
		// group itself.
		boolean hasPresentationText = AFPValidationUtils.containsChild(node.getParent(), 0x00D3A89B);

		if (hasPresentationText) {
			helper.validateContainsOneChildOfType(0x00D3B19B, 0x00D3A69B);
		} else {
			helper.validateContainsAtMostOneChildOfType(0x00D3B19B, 0x00D3A69B);
		}
	}

}
