/*
 * Checks the children of TARGET nodes with the shared helper checks. It then scans the children
 * itself to find any 13872251 child that has no 13889147 after it. The order check deliberately
 * uses a list without 13872251, so those children can sit anywhere among the others. Errors from
 * the scan go directly to mContext.logError.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.structure;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationHelper;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.util.Arrays;
import java.util.List;

public class ValidateIMImageObjects
{
    private static final int TARGET = 13871227; // IM Image Objects

    private static final List<Integer> CHILD_TYPES = Arrays.asList(
        13870971,
        13870715,
        13872251,
        13889147
    );

    @InjectAFPValidationContext
    private AFPValidationContext mContext;

    @AFPValidation
    public void validateIMImage(@WithAFPNodes(TARGET) AFPObjectNode node)
    {
        AFPValidationHelper helper = new AFPValidationHelper(mContext, node);
        helper.validateAllowedChildren(CHILD_TYPES);
        // 13872251 is left out of this order list, so its position is checked only by
        // validateCellPositionWithoutRasterData.
        helper.validateOrder(Arrays.asList(13870971, 13870715, 13889147));
        helper.validateContainsOneChildOfType(13870971);
        helper.validateContainsOneChildOfType(13870715);
        helper.validateContainsAtLeastOneChildOfType(13889147);
        validateCellPositionWithoutRasterData(node);
    }

    /**
     * Reports at most one error per node, even when several 13872251 children break the rule,
     * because the loop stops at the first confirmed case.
     */
    private void validateCellPositionWithoutRasterData(AFPObjectNode node)
    {
        // The flag is true while a 13872251 child has been seen and no 13889147 has come after it
        // yet.
        boolean cellPositionAlone = false;
        for (AFPNode child : node.getChildren())
        {
            // Children of any other type leave the flag unchanged, so [13872251, X, 13889147]
            // passes. Only 13889147 clears the flag.
            if (child.getTypeID() != 13872251)
            {
                if (child.getTypeID() == 13889147)
                {
                    cellPositionAlone = false;
                }
                continue;
            }
            
            // Two 13872251 children in a row without a 13889147 between them confirm the error, so
            // scanning stops with the flag still true. For example, [13872251, 13872251] breaks
            // out on the second child.
            if (cellPositionAlone)
            {
                break;
            }
            
            cellPositionAlone = true;
        }

        // The flag is also still true when the last 13872251 is the final relevant child. For
        // example, [13872251, 13889147, 13872251] ends with true and logs the error.
        if (cellPositionAlone)
        {
            mContext.logError(node, "%s is not followed by a %s", AFPValidationUtils.typeAsString(13872251), AFPValidationUtils.typeAsString(13889147));
        }
    }
}
