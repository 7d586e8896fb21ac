/*
 * Checks TARGET nodes against an eight-id list that serves as both the allowed set and the
 * required order. Count checks then apply to five of those ids.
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

public class ValidateFOCAFonts
{
    private static final int TARGET = 13871241; // FOCA Fonts

    /**
     * The ids 13869705, 13872009 and 13889161 receive no count check, so only the allowed-children
     * and order checks apply to them.
     */
    private static final List<Integer> CHILD_TYPES = Arrays.asList(
        13870729, // FND
        13870985,
        13869705,
        13872777,
        13872265, // FNP
        13864073,
        13872009,
        13889161
    );

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateFont(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(CHILD_TYPES);
        helper.validateOrder(CHILD_TYPES);
        // 13870729 and 13870985 must each appear exactly once, while the next three ids need at
        // least one child each.
        helper.validateContainsOneChildOfType(13870729);
        helper.validateContainsOneChildOfType(13870985);
        helper.validateContainsAtLeastOneChildOfType(13872777);
        helper.validateContainsAtLeastOneChildOfType(13872265);
        helper.validateContainsAtLeastOneChildOfType(13864073);
    }
}
