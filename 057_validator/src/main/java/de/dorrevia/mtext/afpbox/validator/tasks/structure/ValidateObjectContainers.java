/*
 * Checks the children of object-container nodes (OBJ_ID) and of the ENV_ID environment groups
 * directly under them, each check made through an AFPValidationHelper bound to the node and the
 * injected context. How strict the counts are depends on isInline. A container whose parent has
 * the overlay or page type must carry exactly one environment group, and that group must carry
 * exactly one each of three child types. Anywhere else, these are only capped at one.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Some rules for object containers and their environment groups
 */
public class ValidateObjectContainers {

	private static final int OBJ_ID = 0x00D3A892;

	private static final int ENV_ID = 0x00D3A8C7;

	/**
	 * Passed to both validateAllowedChildren and validateOrder, so the position of each type in
	 * the list matters as well as which types it holds.
	 */
	private static final List<Integer> CHILD_TYPES = Arrays.asList(ENV_ID, 0x00D3EE92);

	private static final List<Integer> EXPECTED_CHILD_TYPES = Arrays.asList(0x00D3A7A8, 0x00D3A66B, 0x00D3AC6B, 0x00D3AB92, 0x00D3ABC3, 0x00D3A692);

	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@AFPValidation
	public void validateObject(@WithAFPNodes(OBJ_ID) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(CHILD_TYPES);
		helper.validateOrder(CHILD_TYPES);

		// A container placed directly in an overlay or page must have its environment group.
		// Elsewhere the group is optional, but there may still be at most one.
		if (isInline(node)) {
			helper.validateContainsOneChildOfType(ENV_ID);
		} else {
			helper.validateContainsAtMostOneChildOfType(ENV_ID);
		}
	}

	@AFPValidation
	public void validateObjectEnvGroup(@WithAFPNodes(value = ENV_ID, parent = OBJ_ID) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(EXPECTED_CHILD_TYPES);
		helper.validateOrder(EXPECTED_CHILD_TYPES);

		helper.validateContainsAtMostOneChildOfType(0x00D3A7A8);
		helper.validateContainsAtMostOneChildOfType(0x00D3AB92);

		// Inline-ness is judged from the group's parent container, not from the group itself,
		// because isInline looks one level up from the node it receives.
		if (isInline(node.getParent())) {
			helper.validateContainsOneChildOfType(0x00D3A66B);
			helper.validateContainsOneChildOfType(0x00D3AC6B);
			helper.validateContainsOneChildOfType(0x00D3A692);

		} else {
			helper.validateContainsAtMostOneChildOfType(0x00D3A66B);
			helper.validateContainsAtMostOneChildOfType(0x00D3AC6B);
			helper.validateContainsAtMostOneChildOfType(0x00D3A692);
		}
	}

	// An object container is inline when it sits directly in an overlay or a page
	private boolean isInline(AFPObjectNode objectContainer) {
		// A container with no parent counts as not inline. The two type IDs below equal OVERLAY in
		// ValidateOverlays and PAGE in ValidatePages.
		AFPObjectNode parent = objectContainer.getParent();

		if (parent != null) {
			int typeID = parent.getTypeID();

			return typeID == 0x00D3A8DF || typeID == 0x00D3A8AF;
		}

		return false;
	}

}
