/*
 * Checks page-segment nodes (TARGET). They may hold only CHILD_TYPES and at most one 0x00D3A89B
 * child, and every such child draws a warning that it is obsolete and not checked further. No
 * order among the children is enforced here.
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
 * The rule for page segments
 */
public class ValidatePageSegments {

	private static final int TARGET = 0x00D3A85F;

	private static final List<Integer> CHILD_TYPES = Arrays.asList(0x00D3A8EB, 0x00D3A8BB, 0x00D3A8FB, 0x00D3A87B, 0x00D3A89B);

	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@AFPValidation
	public void validatePageSegment(@WithAFPNodes(TARGET) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(CHILD_TYPES);

		helper.validateContainsAtMostOneChildOfType(0x00D3A89B);

		// Warns once for each 0x00D3A89B child. For example, two of them give the count error
		// above plus two warnings.
		for (AFPNode child : node.getChildren()) {

			if (child.getTypeID() == 0x00D3A89B) {
				mContext.logWarning(child, "Obsolete: %s on page segment; usage is not further validated", AFPValidationUtils.typeAsString(0x00D3A89B));
			}
		}
	}
}
