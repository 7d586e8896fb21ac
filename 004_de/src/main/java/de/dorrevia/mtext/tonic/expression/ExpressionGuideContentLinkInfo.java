/*
 * Builds an edit operation that rewrites one expression string of a ContentLink, either its data
 * node or its visibility condition, selected by the stored expression type. Each branch searches
 * for the fragment, derives new text through prepareNewExpression and hands it to the matching
 * setter. The setter's returned Operation becomes the result.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;

public class ExpressionGuideContentLinkInfo extends ExpressionNonElementInfo<ContentLink, Part> {

    public ExpressionGuideContentLinkInfo(ContentLink element, ExpressionType expressionType, Part parentElement) {
        super(element, expressionType, parentElement);
    }

    /**
     * Yields null for unhandled types, an absent fragment or a rewrite that leaves the text
     * identical.
     */
    @Override
    public Operation createUpdateExpressionOperation(String expressionFragment) {
        ContentLink contentLink = getInfoObject();
        
        String expression = "";
        Operation operation = null;
        
        switch (getExpressionType()) {       
        case CONTENT_LINK_DATA_NODE:
            expression = contentLink.getDataNode();
            if (expression.contains(expressionFragment)) {
                String newExpression = prepareNewExpression(expressionFragment, expression);
                // An identical result produces no operation, so callers see null instead of an
                // empty change.
                if (!expression.equals(newExpression)) {
                    operation = contentLink.setDataNode((Part) getElement(), newExpression);
                }
            }
            break;
            
        case CONTENT_LINK_VISIBLE_IF:
            expression = contentLink.getVisibleIf();
            if (expression.contains(expressionFragment)) {
                String newExpression = prepareNewExpression(expressionFragment, expression);
                if (!expression.equals(newExpression)) {
                    operation = contentLink.setVisibleIf((Part) getElement(), newExpression);
                }
            }
            break;

        // Other expression types fall through with operation still null.
        default:
            break;
        }
        
        return operation;
    }

}
