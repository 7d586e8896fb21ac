/*
 * Rewrites the expression of an inline image parameter under an Image, shortening references that
 * start with the parent's prefix.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.InlineImageParam;

public class ExpressionInlineImageParamInfo
    extends ExpressionNonElementInfo<InlineImageParam, Image>
{
    public ExpressionInlineImageParamInfo(InlineImageParam inlineImageParam,
        ExpressionType expressionType, Image image)
    {
        super(inlineImageParam, expressionType, image);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        Image image = getElement();
        InlineImageParam inlineImageParam = getInfoObject();
        String expression = inlineImageParam.getExpression();
        // Unlike most siblings, there is no contains check here: prepareNewExpression runs on
        // every call, and only an unchanged result yields null.
        String changedExpression = prepareNewExpression(parentExpression,
            inlineImageParam.getExpression());
        if (!changedExpression.equals(expression))
        {
            // The change is addressed through a TreePosition built from the owning image, not
            // through the image object itself.
            return inlineImageParam.changeInlineImageParamExpression(new TreePosition(image),
                changedExpression);
        }
        return null;
    }
}
