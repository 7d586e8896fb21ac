/*
 * Rewrites one of an abstract part's scripts after a prefix is deleted. The expression type given
 * at construction selects which script is read: the visible-if expression, the visible-if marker
 * script, the for-each script or the validation expression. createUpdateExpressionOperation passes
 * that text to prepareNewExpression and turns a changed result into the matching setter operation
 * on the part. A null return means no operation is needed: the prefix is absent, the rewrite
 * leaves the text as it was, or the type is not one of the four handled.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;

public class ExpressionAbstractPartInfo extends ExpressionElementInfo<AbstractPart>
{
    public ExpressionAbstractPartInfo(AbstractPart element, ExpressionType expressionType)
    {
        super(element, expressionType);
    }

    @Override
    public Operation createUpdateExpressionOperation(String prefixToDelete)
    {
        AbstractPart part = getInfoObject();
        String expression = "";
        Operation result = null;
        switch (getExpressionType())
        {
            case ABSTRACT_PART_VISIBLE_IF:
                expression = part.getVisibleIf();
                // The contains test skips the rewrite early, so a script that never mentions the
                // prefix falls through to a null result.
                if (expression.contains(prefixToDelete))
                {
                    String newExpression = prepareNewExpression(prefixToDelete, expression);
                    // Only real changes produce an operation, so a rewrite that yields identical
                    // text adds nothing to the edit.
                    if (!expression.equals(newExpression))
                    {
                        return part.setVisibleIf(newExpression);
                    }
                }
                break;

            case ABSTRACT_PART_VISIBLE_IF_MARKER:
                expression = part.getVisibleIfMarker().getScript();
                if (expression.contains(prefixToDelete))
                {
                    String newExpression = prepareNewExpression(prefixToDelete, expression);
                    if (!expression.equals(newExpression))
                    {
                        VisibleIfMarker visibleIfMarker = part.getVisibleIfMarker();
                        // The marker is rebuilt rather than edited. Only the script is replaced,
                        // and the name reference, scope and occurrence are copied from the old
                        // marker.
                        visibleIfMarker = VisibleIfMarker.builder()
                            .setScript(newExpression)
                            .setNameRef(visibleIfMarker.getNameRef())
                            .setScope(visibleIfMarker.getScope())
                            .setOccurrence(visibleIfMarker.getOccurrence())
                            .build();
                        // Unlike the other cases this one stores the operation and returns it
                        // after the switch, which gives the same outcome.
                        result = part.setVisibleIfMarker(visibleIfMarker);
                    }
                }
                break;

            case ABSTRACT_PART_FOR_EACH:
                expression = part.getForEach().getScript();
                if (expression.contains(prefixToDelete))
                {
                    String newExpression = prepareNewExpression(prefixToDelete, expression);
                    if (!expression.equals(newExpression))
                    {
                        return part.setForEach(newExpression);
                    }
                }
                break;

            case ABSTRACT_PART_VALIDATION:
                expression = part.getValidation();
                if (expression.contains(prefixToDelete))
                {
                    String newExpression = prepareNewExpression(prefixToDelete, expression);
                    if (!expression.equals(newExpression))
                    {
                        return part.setValidation(newExpression);
                    }
                }
                break;

            // Expression types outside the four handled here leave result null.
            default:
                break;
        }
        return result;
    }
}
