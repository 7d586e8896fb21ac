/*
 * Builds an edit operation that rewrites one expression string of an ActionLink, either its
 * visibility condition or its script, chosen by the expression type fixed at construction. The
 * fragment must occur in the current text, and prepareNewExpression supplies the replacement.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;

public class ExpressionGuideActionLinkInfo extends ExpressionNonElementInfo<ActionLink, Part> {

    public ExpressionGuideActionLinkInfo(ActionLink element, ExpressionType expressionType, Part parentElement) {
        super(element, expressionType, parentElement);
    }

    /**
     * Returns null when the type is neither handled case, the fragment is absent, or the rewrite
     * leaves the text unchanged.
     */
    @Override
    public Operation createUpdateExpressionOperation(String expressionFragment) {
        ActionLink actionLink = getInfoObject();
        
        String expression = "";
        Operation operation = null;
        
        switch (getExpressionType()) {
        case ACTION_LINK_VISIBLE_IF:
            expression = actionLink.getVisibleIf();
            if (expression.contains(expressionFragment)) {
                String newExpression = prepareNewExpression(expressionFragment, expression);
                // Skipping equal text means no operation is produced for a no-op rewrite.
                if (!expression.equals(newExpression)) {
                    operation = actionLink.setVisibleIf((Part) getElement(), newExpression);
                }
            }
            break;

        case ACTION_LINK_SCRIPT:
            expression = actionLink.getScript();
            if (expression.contains(expressionFragment)) {
                String newExpression = prepareNewExpression(expressionFragment, expression);
                if (!expression.equals(newExpression)) {
                    operation = actionLink.setScript((Part) getElement(), newExpression);
                }
            }
            break;

        // Any other expression type leaves operation null.
        default:
            break;
        }
        
        return operation;
    }

}
