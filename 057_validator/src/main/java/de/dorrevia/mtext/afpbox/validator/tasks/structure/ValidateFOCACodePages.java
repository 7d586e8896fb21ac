/*
 * Checks TARGET nodes against CHILD_TYPES, which is used as both the allowed set and the order. It
 * then requires exactly one child each of the first two ids and at least one of the last.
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

public class ValidateFOCACodePages
{
    private static final int TARGET = 13871239; // FOCA Code Pages

    /**
     * Because this list is also the order, a 13864071 child that appears before 13870727 or
     * 13870983 is out of order.
     */
    private static final List<Integer> CHILD_TYPES = Arrays.asList(
        13870727,
        13870983,
        13864071
    );

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateCodePage(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(CHILD_TYPES);
        helper.validateOrder(CHILD_TYPES);
        // Each count is checked separately, so a node can fail several of these checks at once.
        helper.validateContainsOneChildOfType(13870727);
        helper.validateContainsOneChildOfType(13870983);
        helper.validateContainsAtLeastOneChildOfType(13864071);
    }
}
