/*
 * Checks that the children of TARGET nodes come from an allowed list and that they start with
 * 13869200 children. No counts are enforced.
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

public class ValidateNamedPageGroups
{
    private static final int TARGET = 13871277; // Page Group

    /**
     * The list includes 13871277, which is TARGET itself, so a node of this type may contain
     * further nodes of the same type.
     */
    private static final List<Integer> EXPECTED_CHILD_TYPES = Arrays.asList(13869200,
            13872076,
            13873071,
            13874320,
            13871308, // Medium Map
            13871302,
            13871279, // Page
            13871277 // Page Group
    );

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validatePageGroup(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(EXPECTED_CHILD_TYPES);
        // This starts-with check replaces a full validateOrder call, so once the leading 13869200
        // children are past, the remaining children may come in any order.
        helper.validateStartsWithChildrenOfType(13869200);
    }
}
