/*
 * Checks the children of OBJ_ID nodes, and of ENV_ID nodes placed under OBJ_ID, against fixed
 * lists of type ids. Each validation method builds a fresh AFPValidationHelper from the shared
 * injected mContext and the node. It then runs the allowed-children, order and count checks one
 * after another. mContext is not assigned anywhere in this class, so it must already be set when
 * either method runs.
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

public class ValidateBarCodeObjects
{
    private static final int OBJ_ID = 13871339;
    private static final int ENV_ID = 13871303;

    /**
     * CHILD_TYPES is passed both as the allowed set and as the order, so ENV_ID must come before
     * 13889259.
     */
    private static final List<Integer> CHILD_TYPES = Arrays.asList(ENV_ID, 13889259);

    /**
     * ENV_CHILD_TYPES plays the same two roles for the ENV_ID node. Its list order is the order
     * the children are checked against.
     */
    private static final List<Integer> ENV_CHILD_TYPES = Arrays.asList(13870699, 13872235, 13872107, 13873546, 13872010, 13872067,
            13870827);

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
     * The parent = OBJ_ID element links this method to OBJ_ID. ValidateGraphicsObjects and
     * ValidateImageObjects use the same ENV_ID value but give their own parent.
     */
    @AFPValidation
    public void validateObjectEnvGroup(@WithAFPNodes(value = ENV_ID, parent = OBJ_ID) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(ENV_CHILD_TYPES);
        helper.validateOrder(ENV_CHILD_TYPES);
        // Three ids go to the exactly-one check and 13872107 goes to the at-most-one check. The
        // remaining ids in ENV_CHILD_TYPES are limited only by the allowed-children and order
        // checks.
        helper.validateContainsOneChildOfType(13870699);
        helper.validateContainsOneChildOfType(13872235);
        helper.validateContainsAtMostOneChildOfType(13872107);
        helper.validateContainsOneChildOfType(13870827);
    }
}
