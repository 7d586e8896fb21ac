/*
 * Checks TARGET nodes against CHILD_TYPES, used as both the allowed set and the order. It then
 * requires exactly one 13870986 child and at least one 13864074 child.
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

public class ValidateFOCACodedFonts
{
    private static final int TARGET = 13871242; // FOCA Coded Fonts

    /**
     * The list order means 13870986 must come before every 13864074 child.
     */
    private static final List<Integer> CHILD_TYPES = Arrays.asList(
        13870986, // CFC
        13864074
    );

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateCodedFont(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(CHILD_TYPES);
        helper.validateOrder(CHILD_TYPES);
        // Repeated 13864074 children are accepted, but a second 13870986 fails the exactly-one
        // check.
        helper.validateContainsOneChildOfType(13870986);
        helper.validateContainsAtLeastOneChildOfType(13864074);
    }
}
