/*
 * Limits which child types a TARGET node may have and requires at least one child of 13873831. No
 * order is enforced.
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

public class ValidateDocumentIndexes
{
    private static final int TARGET = 13871271;

    /**
     * There is no validateOrder call in this class, so these three ids may appear in any order as
     * far as this class checks.
     */
    private static final List<Integer> EXPECTED_CHILD_TYPES = Arrays.asList(13873831, 13874320, 13869200);

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateDocumentIndex(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(EXPECTED_CHILD_TYPES);
        // An index with no 13873831 child fails this check even when all of its children are
        // allowed types.
        helper.validateContainsAtLeastOneChildOfType(13873831);
    }
}
