/*
 * Rewrites either the data node or the visible-if expression of an input area field that belongs
 * to a Part. The expression type given at construction picks the property, and only that one
 * property is touched on each call.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.Field;

public class ExpressionInputAreaFieldInfo
    extends ExpressionNonElementInfo<Field, Part>
{
    public ExpressionInputAreaFieldInfo(Field field, ExpressionType expressionType, Part part)
    {
        super(field, expressionType, part);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        Field field = getInfoObject();
        String expression = "";
        Operation operation = null;
        // Only FIELD_DATA_NODE and FIELD_VISIBLE_IF are handled; any other type falls through and
        // null is returned.
        switch (getExpressionType())
        {
        case FIELD_DATA_NODE:
            expression = field.getDataNode();
            if (expression.contains(parentExpression))
            {
                String changedExpression = prepareNewExpression(parentExpression, expression);
                if (!expression.equals(changedExpression))
                    operation = field.setDataNode(getElement(), changedExpression);
            }
            break;
        case FIELD_VISIBLE_IF:
            expression = field.getVisibleIf();
            if (expression.contains(parentExpression))
            {
                String changedExpression = prepareNewExpression(parentExpression, expression);
                if (!expression.equals(changedExpression))
                    operation = field.setVisibleIf(getElement(), changedExpression);
            }
            break;
        }
        return operation;
    }
}
