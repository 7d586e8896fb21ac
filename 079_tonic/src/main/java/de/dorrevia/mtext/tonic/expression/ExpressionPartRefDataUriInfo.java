/*
 * Rewrites the URI inside a part reference's data URI, shortening references that start with the
 * parent's prefix, while keeping the other data URI settings.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

public class ExpressionPartRefDataUriInfo
    extends ExpressionElementInfo<PartRef>
{

    public ExpressionPartRefDataUriInfo(PartRef partRef, ExpressionType expressionType)
    {
        super(partRef, expressionType);
    }

    @Override
    public Operation createUpdateExpressionOperation(String parentExpression)
    {
        PartRef partRef = getInfoObject();
        // With no URI set, the expression is empty; it contains the parent only when the parent is
        // empty, and then stripping leaves it unchanged, so null is returned.
        String expression = DataUri.hasUriSet(partRef.getDataUri())
            ? partRef.getDataUri().getUri() : "";
        if (expression.contains(parentExpression))
        {
            String changedExpression = prepareNewExpression(parentExpression, expression);
            if (!expression.equals(changedExpression))
            {
                // A new DataUri is built instead of editing the old one, copying the alternative
                // URI and the if-not-exist setting so that only the URI changes.
                DataUri simpleDataUri = DataUri
                    .builder()
                    .setUri(changedExpression)
                    .setAlternativeUri(partRef.getDataUri().getAlternativeUri())
                    .setIfNotExist(partRef.getDataUri().getIfNotExist())
                    .build();
                return partRef.changeDataUri(simpleDataUri);
            }
        }
        return null;
    }
}
