/*
 * Limits the children of 0x00D3A89B nodes to the single type 0x00D3EE9B. No count or order check
 * is made here. The same type ID is the presentation-text child that ValidatePages,
 * ValidateOverlays and ValidatePageSegments look for in their own rules.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationHelper;

import java.util.Collections;
import java.util.List;

/**
 * The rule for presentation text objects
 */
public class ValidatePresentationTextObjects {

	private static final int TARGET = 0x00D3A89B;

	private static final List<Integer> CHILD_TYPES = Collections.singletonList(0x00D3EE9B);

	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@AFPValidation
	public void validatePresentationTextObject(@WithAFPNodes(TARGET) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(CHILD_TYPES);
	}
}
