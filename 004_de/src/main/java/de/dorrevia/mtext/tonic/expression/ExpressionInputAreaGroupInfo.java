package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.Group;

/**
 * ExpressionInfo for Expressions from Group
 */
public class ExpressionInputAreaGroupInfo extends ExpressionNonElementInfo<Group, Part> {


    /**
     * Group is the object whose expression is read and rewritten; element is the part passed to
     * setVisibleIf.
     */
    public ExpressionInputAreaGroupInfo(Group infoObject, ExpressionType expressionType,
            Part element) {
        super(infoObject, expressionType, element);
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

        Group group = getInfoObject();
        String expression = "";
        Operation theOperation = null;

        switch (getExpressionType()) {

            case GROUP_VISIBLE_IF:
                expression = group.getVisibleIf();
                // Only rewrite when the prefix occurs, so expressions without it never go through
                // prepareNewExpression.
                if (expression.contains(prefixToDelete)) {
                    String newExpression = prepareNewExpression(prefixToDelete, expression);
                    // If rewriting leaves the text unchanged, no operation is created and null is
                    // returned.
                    if (!expression.equals(newExpression)) {
                        theOperation = group.setVisibleIf(getElement(), newExpression);
                    }

                }
                break;

            // Other expression types yield no operation.
            default:
                break;
        }

        return theOperation;
    }


}
