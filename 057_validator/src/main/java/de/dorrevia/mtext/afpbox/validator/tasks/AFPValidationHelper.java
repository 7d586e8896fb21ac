/*
 * Checks the direct children of one object node against structural rules and reports each breach
 * through the validation context instead of throwing. Every method reads only mNode's immediate
 * children, mostly through the static counting and lookup helpers, and logs against mNode itself.
 * The methods keep no state between calls, so a task can run any subset in any order.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;

import java.util.List;

import static de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils.containsChild;
import static de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils.countChildren;
import static de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils.typeAsString;

public class AFPValidationHelper {
    private final AFPValidationContext mContext;
    private final AFPObjectNode mNode;

    public AFPValidationHelper(AFPValidationContext context, AFPObjectNode node) {
        mContext = context;
        mNode = node;
    }

    /**
     * Each child whose type ID is not in allowed gets its own message, so repeated offenders are
     * reported repeatedly. The four listed IDs only raise a warning, 13889262 is silently
     * accepted, and every other ID is an error.
     */
    public void validateAllowedChildren(List<Integer> allowed) {
        for (AFPNode n : mNode.getChildren()) {
            int childTypeID = n.getTypeID();
            if (!allowed.contains(childTypeID))
                switch (childTypeID) {
                    case 13870789:
                    case 13871003:
                    case 13871301:
                    case 13871557:
                        mContext.logWarning(mNode, "Obsolete structured field: %s", typeAsString(childTypeID));
                        break;
                    // no-operation fields are always tolerated
                    case 13889262:
                        break;
                    default:
                        mContext.logError(mNode, "Unexpected child node: %s", typeAsString(childTypeID));
                }
        }
    }

    public void validateContainsAtLeastOneChildOfType(int childTypeID) {
        if (!containsChild(mNode, childTypeID)) {
            mContext.logError(mNode, "%s must be included at least once, was 0 times", typeAsString(childTypeID));
        }
    }

    /**
     * Both zero and several occurrences fail here, and the actual count goes into the message:
     * three children give "was 3 times".
     */
    public void validateContainsOneChildOfType(int childTypeID) {
        int count = countChildren(mNode, childTypeID);
        if (count != 1) {
            mContext.logError(mNode, "%s must be included exactly once, was %d times", typeAsString(childTypeID), count);
        }
    }

    /**
     * The two types share one slot. Counts 1 and 1 sum to 2 and fail. A sum of 1 passes. Counts 0
     * and 0 delegate to the single-type check, whose message names only childTypeID and reports
     * "was 0 times".
     */
    public void validateContainsOneChildOfType(int childTypeID, int childTypeIDAlternative) {
        int firstTypeCount = countChildren(mNode, childTypeID);
        int secondTypeCount = countChildren(mNode, childTypeIDAlternative);
        if (firstTypeCount + secondTypeCount > 1) {
            mContext.logError(mNode, "There should be exactly one occurrence of %s or %s", typeAsString(childTypeID), typeAsString(childTypeIDAlternative));
        } else if (firstTypeCount + secondTypeCount == 0) {
            validateContainsOneChildOfType(childTypeID);
        }
    }

    public void validateContainsAtMostOneChildOfType(int childTypeID) {
        int count = countChildren(mNode, childTypeID);
        if (count > 1) {
            mContext.logError(mNode, "%s must be included at most once, was %d times", typeAsString(childTypeID), count);
        }
    }

    /**
     * Unlike the exactly-one variant, having neither type present is accepted.
     */
    public void validateContainsAtMostOneChildOfType(int childTypeID, int childTypeIDAlternative) {
        int firstTypeCount = countChildren(mNode, childTypeID);
        int secondTypeCount = countChildren(mNode, childTypeIDAlternative);
        if (firstTypeCount + secondTypeCount > 1) {
            mContext.logError(mNode, "There should be at most one occurrence of %s or %s", typeAsString(childTypeID), typeAsString(childTypeIDAlternative));
        }
    }

    /**
     * maxIndex holds the furthest list position seen so far, and a child whose position is lower
     * comes too late. Example: expected [A, B, C] with children B, A gives B index 1, then A index
     * 0 < 1, logging "A should be before B". Types absent from the list give index -1, which
     * neither errors nor lowers maxIndex.
     */
    public void validateOrder(List<Integer> expectedChildTypes) {
        int maxIndex = 0;
        for (AFPNode childNode : mNode.getChildren()) {
            int childNodeID = childNode.getTypeID();
            int index = expectedChildTypes.indexOf(childNodeID);
            if (index != -1) {
                if (index < maxIndex) {
                    mContext.logError(mNode, "Wrong order - %s should be before %s", typeAsString(childNodeID), typeAsString(expectedChildTypes.get(maxIndex)));
                }
            }
            maxIndex = Math.max(index, maxIndex);
        }
    }

    /**
     * Children of typeID may appear only as an unbroken run at the start. The first child of any
     * other type closes the run, and 13889262 children are skipped so they neither close it nor
     * count. The loop stops at the first late occurrence, so at most one error is logged, and
     * having no typeID children passes.
     */
    public void validateStartsWithChildrenOfType(int typeID) {
        boolean tagMayBeHere = true;
        boolean constraintsViolation = false;

        for (AFPNode child : mNode.getChildren()) {
            int childTypeID = child.getTypeID();
            if (childTypeID == 13889262) {
                continue;
            }
            if (childTypeID == typeID) {
                if (!tagMayBeHere) {
                    constraintsViolation = true;
                    break;
                }
            } else {
                tagMayBeHere = false;
            }
        }
        if (constraintsViolation) {
            mContext.logError(mNode, "%s structure fields must be at the beginning of a children list", typeAsString(typeID));
        }
    }
}
