/*
 * Checks the children of TARGET nodes against one id list, which serves as both the allowed set
 * and the required order. It then applies count checks to four of those ids, using a helper built
 * from the injected mContext.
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

public class ValidateDocumentEnvGroups
{
    /**
     * TARGET is public, yet ValidateFormMaps writes the same value 13871300 as a literal, so any
     * change here has to be repeated there.
     */
    public static final int TARGET = 13871300;

    /**
     * Five of these ids receive no count check below, so only the allowed-children and order
     * checks apply to them.
     */
    private static final List<Integer> EXPECTED_CHILD_TYPES = Arrays.asList(
            13873800, 13871016, 13873631, 13872106, 13872303, 13873583, 13870728, 13869192, 13872067);

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateDocumentEnvironmentGroup(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(EXPECTED_CHILD_TYPES);
        helper.validateOrder(EXPECTED_CHILD_TYPES);
        helper.validateContainsAtMostOneChildOfType(13873631);
        helper.validateContainsAtMostOneChildOfType(13872106);
        // Both ids are passed in a single call. ValidateMediumMaps passes the same pair in the
        // same way, so the two classes should stay aligned.
        helper.validateContainsOneChildOfType(13873583, 13872303);
        helper.validateContainsOneChildOfType(13870728);
    }
}
