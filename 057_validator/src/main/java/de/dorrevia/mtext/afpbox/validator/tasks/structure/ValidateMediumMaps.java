/*
 * Checks the children of TARGET nodes. The allowed-children check always runs, but the order and
 * count checks run only when the node has no child of type 13871301.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationHelper;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.util.Arrays;
import java.util.List;

public class ValidateMediumMaps
{
    /**
     * TARGET is public, yet ValidateFormMaps, ValidateDocuments and ValidateNamedPageGroups write
     * 13871308 as a literal, so a change here must be repeated in each of them.
     */
    public static final int TARGET = 13871308;

    /**
     * This list is both the allowed set and the order used by validateOrder. 13871301 is not in
     * it.
     */
    private static final List<Integer> EXPECTED_CHILD_TYPES = Arrays.asList(13873631,
            13872088,
            13872008,
            13872077,
            13872067,
            13872303,
            13873583,
            13870728,
            13869704,
            13870984,
            13871023,
            13869192,
            13871016
    );

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateMediumMap(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(EXPECTED_CHILD_TYPES);
        // AFPValidationUtils.containsChild decides which branch runs. When it finds 13871301, the
        // node gets only the allowed-children check above.
        if (!AFPValidationUtils.containsChild(node, 13871301))
        {
            // Order and mandatory children are only checked when the
            // medium map has no child of type 13871301
            helper.validateOrder(EXPECTED_CHILD_TYPES);
            helper.validateContainsAtMostOneChildOfType(13873631);
            // Passes the same id pair as ValidateDocumentEnvGroups does in one call, so the two
            // classes should be kept aligned.
            helper.validateContainsOneChildOfType(13873583, 13872303);
            helper.validateContainsOneChildOfType(13870728);
            helper.validateContainsOneChildOfType(13869704);
            helper.validateContainsAtMostOneChildOfType(13871016);
        }
    }
}
