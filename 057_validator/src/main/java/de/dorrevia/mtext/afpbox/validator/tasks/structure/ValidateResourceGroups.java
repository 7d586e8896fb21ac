/*
 * Checks resource groups (0x00D3A8C6) and the resource envelopes (0x00D3A8CE) inside them. A group
 * may hold only envelopes. An envelope may hold only RESOURCE_ENVELOPE_CHILD_TYPES and must hold
 * exactly one child once 0x00D3EEEE nodes are left out.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Some rules for resource groups and resource envelopes
 */
public class ValidateResourceGroups {

	/**
	 * Includes 0x00D3A8DF, 0x00D3A85F, 0x00D3A892 and 0x00D3A8A8, the types used by the overlay,
	 * page-segment, object-container and document checks, so any one of these may sit in an
	 * envelope.
	 */
	private static final List<Integer> RESOURCE_ENVELOPE_CHILD_TYPES = Arrays.asList(0x00D3A8DF, 0x00D3A85F, 0x00D3A8CD,
			0x00D3A8EB, 0x00D3A8BB, 0x00D3A8FB, 0x00D3A892, 0x00D3A8A8,
			0x00D3A88A, 0x00D3A887, 0x00D3A889);

	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@AFPValidation
	public void validateResourceGroup(@WithAFPNodes(0x00D3A8C6) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(Collections.singletonList(0x00D3A8CE));
	}

	/* :::::: Resource Envelope :::::: */

	@AFPValidation
	public void validateResourceEnvelope(@WithAFPNodes(0x00D3A8CE) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(RESOURCE_ENVELOPE_CHILD_TYPES);

		int childrenCount = 0;

		// No-operation nodes do not count as content
		for (AFPNode child : node.getChildren()) {
			if (child.getTypeID() != 0x00D3EEEE) {
				childrenCount++;
			}
		}

		// Example: an envelope with one overlay and two 0x00D3EEEE nodes counts 1 and passes this
		// check, while an empty envelope logs "Expected 1 child, was 0".
		if (childrenCount != 1) {
			mContext.logError(node, "Expected 1 child, was %d", childrenCount);
		}
	}

}
