/*
 * Rewrites the data node expression of an inline field that sits inside a Span, so that references
 * under a parent expression are shortened.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.operation.Operation;

public class ExpressionInlineFieldInfo
    extends ExpressionNonElementInfo<InlineField, Span>
{
    public ExpressionInlineFieldInfo(InlineField inlineField, ExpressionType expressionType,
        Span element)
    {
        super(inlineField, expressionType, element);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        InlineField inlineField = getInfoObject();
        String expression = inlineField.getDataNode();
        // The data node must contain the whole parent text before the prefix is stripped;
        // otherwise no operation is built.
        if (expression.contains(parentExpression))
        {
            String changedExpression = prepareNewExpression(parentExpression, expression);
            // Returns null when stripping changed nothing, so callers only get operations for real
            // edits.
            if (!expression.equals(changedExpression))
            {
                return inlineField.setDataNode(getElement(), changedExpression);
            }
        }
        return null;
    }
}
