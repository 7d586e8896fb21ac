/*
 * Rewrites the data node expression of an inline radio button inside a Span, shortening references
 * that begin with the parent expression's prefix.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionInlineRadioButtonInfo
    extends ExpressionNonElementInfo<InlineRadioButton, Span>
{
    public ExpressionInlineRadioButtonInfo(InlineRadioButton inlineRadioButton,
        ExpressionType expressionType, Span element)
    {
        super(inlineRadioButton, expressionType, element);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        InlineRadioButton inlineRadioButton = getInfoObject();
        String expression = inlineRadioButton.getDataNode();
        // Skips any data node that does not contain the full parent text.
        if (expression.contains(parentExpression))
        {
            String changedExpression = prepareNewExpression(parentExpression, expression);
            // Returns null both when the parent is absent and when stripping leaves the text as it
            // was.
            if (!expression.equals(changedExpression))
            {
                return inlineRadioButton.setDataNode(getElement(), changedExpression);
            }
        }
        return null;
    }
}
