/*
 * Checks the children of OBJ_ID nodes, and of ENV_ID nodes under them, using one helper per node
 * built from the injected mContext. The structure matches ValidateGraphicsObjects and differs only
 * in the ids.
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

public class ValidateImageObjects
{
    private static final int OBJ_ID = 13871355; // Image Objects
    private static final int ENV_ID = 13871303;

    /**
     * Used as both the allowed set and the order, so ENV_ID must come before 13889275.
     */
    private static final List<Integer> CHILD_TYPES = Arrays.asList(ENV_ID, 13889275);

    /**
     * Six ids are allowed here in this order. 13872067 is the only one with no count check below.
     */
    private static final List<Integer> ENV_CHILD_TYPES = Arrays.asList(13871016, 13870699, 13872235, 13872123, 13872067, 13870843);

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateObject(@WithAFPNodes(OBJ_ID) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(CHILD_TYPES);
        helper.validateOrder(CHILD_TYPES);
        helper.validateContainsOneChildOfType(ENV_ID);
    }

    /**
     * The ENV_ID value is shared with the other object classes, so the parent = OBJ_ID element is
     * what selects this rule set.
     */
    @AFPValidation
    public void validateObjectEnvGroup(@WithAFPNodes(value = ENV_ID, parent = OBJ_ID) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(ENV_CHILD_TYPES);
        helper.validateOrder(ENV_CHILD_TYPES);
        // 13871016 and 13872123 may each appear at most once, while 13870699, 13872235 and
        // 13870843 must each appear exactly once.
        helper.validateContainsAtMostOneChildOfType(13871016);
        helper.validateContainsOneChildOfType(13870699);
        helper.validateContainsOneChildOfType(13872235);
        helper.validateContainsAtMostOneChildOfType(13872123);
        helper.validateContainsOneChildOfType(13870843);
    }
}
