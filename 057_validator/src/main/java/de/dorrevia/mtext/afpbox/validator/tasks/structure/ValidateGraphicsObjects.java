package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationHelper;

import java.util.Arrays;
import java.util.List;

/**
 * Checks the children of OBJ_ID nodes, and of ENV_ID nodes under them, with a fresh helper per
 * node built from the injected mContext. Each method runs the allowed-children, order and count
 * checks in that sequence.
 */
public class ValidateGraphicsObjects
{
    private static final int OBJ_ID = 13871291;
    private static final int ENV_ID = 13871303;

    /**
     * This list is both the allowed set and the order, so ENV_ID must come before 13889211.
     */
    private static final List<Integer> CHILD_TYPES = Arrays.asList(ENV_ID, 13889211);

    /**
     * These eight ids are both allowed and ordered. 13873546, 13872010 and 13872067 have no count
     * check below.
     */
    private static final List<Integer> ENV_CHILD_TYPES = Arrays.asList(13871016, 13870699, 13872235, 13872059, 13873546, 13872010, 13872067, 13870779);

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
     * ENV_ID has the same value as in ValidateBarCodeObjects and ValidateImageObjects, so parent =
     * OBJ_ID is what separates these rules from theirs.
     */
    @AFPValidation
    public void validateObjectEnvGroup(@WithAFPNodes(value = ENV_ID, parent = OBJ_ID) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(ENV_CHILD_TYPES);
        helper.validateOrder(ENV_CHILD_TYPES);
        // 13871016 and 13872059 may each appear at most once, while 13870699, 13872235 and
        // 13870779 must each appear exactly once.
        helper.validateContainsAtMostOneChildOfType(13871016);
        helper.validateContainsOneChildOfType(13870699);
        helper.validateContainsOneChildOfType(13872235);
        helper.validateContainsAtMostOneChildOfType(13872059);
        helper.validateContainsOneChildOfType(13870779);
    }
}
