/*
 * Checks the child structure of OBJ_ID nodes and of the ENV_ID nodes directly under them, and
 * reports problems through the injected validation context. Each validation method builds an
 * AFPValidationHelper for the node it receives. It then limits that node's children to an allowed
 * list, checks them against the order of that list, and applies count rules. The count rules
 * depend on placement: isInline looks at the type of an OBJ_ID node's parent. For an ENV_ID node,
 * isInline is given the node's parent, so both methods base the inline decision on the same OBJ_ID
 * node.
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

public class ValidateObjectContainers
{
    private static final int OBJ_ID = 13871250;

    private static final int ENV_ID = 13871303;

    /**
     * Serves as both the allowed set and, through validateOrder, the required order of OBJ_ID
     * children.
     */
    private static final List<Integer> CHILD_TYPES = Arrays.asList(ENV_ID,
        13889170);

    /**
     * Allowed ENV_ID children, whose list order is also handed to validateOrder.
     */
    private static final List<Integer> EXPECTED_CHILD_TYPES = Arrays.asList(
        13871016, 13870699,
        13872235,
        13872018,
        13872067,
        13870738);

    /**
     * Set by injection rather than by the constructor, and read by every helper, so it must be in
     * place before either validation method runs.
     */
    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    public ValidateObjectContainers()
    {
    }

    @AFPValidation
    public void validateObject(@WithAFPNodes(OBJ_ID) AFPObjectNode object)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, object);

        helper.validateAllowedChildren(CHILD_TYPES);
        helper.validateOrder(CHILD_TYPES);

        // Inline OBJ_ID nodes need exactly one ENV_ID child; all others may have zero or one.
        if (isInline(object))
        {
            // If at inline level the Environment Group must be present
            helper.validateContainsOneChildOfType(ENV_ID);
        }
        else
        {
            // At resource level the Environment Group is optional
            helper.validateContainsAtMostOneChildOfType(ENV_ID);
        }
    }

    /**
     * The parent filter means only ENV_ID nodes directly under an OBJ_ID node reach this method.
     */
    @AFPValidation
    public void validateObjectEnvGroup(
        @WithAFPNodes(value = ENV_ID,
                      parent = OBJ_ID) AFPObjectNode envGroup)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext,
            envGroup);

        helper.validateAllowedChildren(EXPECTED_CHILD_TYPES);
        helper.validateOrder(EXPECTED_CHILD_TYPES);

        // These two types are capped at one child each, wherever the group sits.
        helper.validateContainsAtMostOneChildOfType(
            13871016);
        helper.validateContainsAtMostOneChildOfType(
            13872018);

        // The parent here is the OBJ_ID node, so the inline test really checks the type of the
        // ENV_ID node's grandparent.
        if (isInline(envGroup.getParent()))
        {
            helper.validateContainsOneChildOfType(
                13870699);
            helper.validateContainsOneChildOfType(
                13872235);
            helper.validateContainsOneChildOfType(
                13870738);
        }
        else
        {
            helper.validateContainsAtMostOneChildOfType(
                13870699);
            helper.validateContainsAtMostOneChildOfType(
                13872235);
            helper.validateContainsAtMostOneChildOfType(
                13870738);
        }
    }

    // An object container is inline if its parent is one of the two inline container types
    private boolean isInline(AFPObjectNode objectContainer)
    {
        AFPObjectNode parent = objectContainer.getParent();

        // A node without a parent counts as not inline, so the looser at-most-one rules apply to
        // it.
        if (parent != null)
        {
            int typeID = parent.getTypeID();

            if (typeID == 13871327 ||
                typeID == 13871279)
            {
                return true;
            }
        }

        return false;
    }
}
