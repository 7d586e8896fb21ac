/*
 * Limits the children of 0x00D3A8D9 nodes to three types and requires them in the order
 * EXPECTED_CHILD_TYPES lists. How many of each allowed type appear is not checked here.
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
 * The rules for resource environment groups
 */
public class ValidateResourceEnvGroups {

	public static final int TARGET = 0x00D3A8D9;

	private static final List<Integer> EXPECTED_CHILD_TYPES = Arrays.asList(0x00D3ABC3, 0x00D3ABD8, 0x00D3ADC3);

	@InjectAFPValidationContext
	private AFPValidationContext mContext;

	@AFPValidation
	public void validateResourceEnvironmentGroup(@WithAFPNodes(TARGET) AFPObjectNode node) {
		AFPValidationHelper helper = new AFPValidationHelper(mContext, node);

		helper.validateAllowedChildren(EXPECTED_CHILD_TYPES);
		helper.validateOrder(EXPECTED_CHILD_TYPES);
	}

}
