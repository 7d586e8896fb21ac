/*
 * Checks the children of TARGET nodes. Ordering is handled by a starts-with check on 13871300
 * rather than by validateOrder, combined with count checks.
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

public class ValidateFormMaps
{
    private static final int TARGET = 13871309;

    /**
     * 13871300 is the value of ValidateDocumentEnvGroups.TARGET, and 13871308 is the value of
     * ValidateMediumMaps.TARGET. Both are written here as literals, so this list must be kept in
     * step with those constants.
     */
    private static final List<Integer> EXPECTED_CHILD_TYPES = Arrays.asList(13871300, // Document
                                                                                     // Environment
                                                                                     // Group
            13871308 // Medium Map
    );

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateFormMap(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(EXPECTED_CHILD_TYPES);
        // This starts-with check together with the at-most-one check on the next line sets the
        // rule for where 13871300 children may appear. Beyond that start, validateOrder is never
        // called, so the order of the 13871308 children is not checked.
        helper.validateStartsWithChildrenOfType(13871300);
        helper.validateContainsAtMostOneChildOfType(13871300);
        helper.validateContainsAtLeastOneChildOfType(13871308);
    }
}
