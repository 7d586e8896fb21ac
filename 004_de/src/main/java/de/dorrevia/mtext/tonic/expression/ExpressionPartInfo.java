package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;

/**
 * ExpressionInfo for Expressions from a part
 */
public class ExpressionPartInfo extends ExpressionElementInfo<Part> {


    public ExpressionPartInfo(Part infoObject, ExpressionType expressionType) {
        super(infoObject, expressionType);
    }


    /**
     * Creates a change expression operation for the expression type. If the
     * type did not change the given prefixToDelete, null will be returned
     * instead of an operation.
     * 
     * @param prefixToDelete
     *            the prefix expression which should be deleted.
     * @return an expression change operation or null if the expression did not changed.
     */
    @Override
    public Operation createUpdateExpressionOperation(String prefixToDelete) {
        Part part = getInfoObject();
        String expression = "";
        // Only the switch and case scripts of the part are rewritten; any other expression type
        // falls through to null.
        switch (getExpressionType()) {

            case PART_SWITCH:
                expression = part.getSwitch().getScript();
                // Skip rewriting when the prefix does not occur in the switch script.
                if (expression.contains(prefixToDelete)) {
                    String newExpression = prepareNewExpression(prefixToDelete, expression);

                    // Returns directly, so at most one operation is produced per call.
                    if (!expression.equals(newExpression)) {
                        return part.setSwitch(newExpression);
                    }

                }
                break;
            case PART_CASE:
                expression = part.getCase().getScript();
                // Same guard as for the switch, applied to the case script.
                if (expression.contains(prefixToDelete)) {
                    String newExpression = prepareNewExpression(prefixToDelete, expression);

                    if (!expression.equals(newExpression)) {
                        return part.setCase(newExpression);
                    }

                }
                break;
            default:
                break;

        }
        // Reached when the type is unhandled, the prefix is absent or the rewritten script equals
        // the old one.
        return null;
    }


}
