/*
 * Builds an operation that rewrites a part reference's data URI once a prefix has been removed
 * from it, returning null when the URI stays the same.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;

/**
 * ExpressionInfo for Expressions from partRef DataUri
 */
public class ExpressionPartRefDataUriInfo extends ExpressionElementInfo<PartRef> {

    public ExpressionPartRefDataUriInfo(PartRef partRef, ExpressionType type) {
        super(partRef, type);
    }

    @Override
    public Operation createUpdateExpressionOperation(String prefixToDelete) {

        PartRef partRef = getInfoObject();
        // With no URI set the expression is empty, so for any non-empty prefix the contains check
        // fails and null is returned.
        String expression = DataUri.hasUriSet(partRef.getDataUri()) ? partRef.getDataUri().getUri()
                : "";

        if (expression.contains(prefixToDelete)) {
            String newExpression = prepareNewExpression(prefixToDelete, expression);

            if (!expression.equals(newExpression)) {
                // Only the URI changes; the alternative URI and if-not-exist setting are carried
                // over from the current data URI.
                DataUri dataUri = DataUri.builder()
                        .setUri(newExpression)
                        .setAlternativeUri(partRef.getDataUri().getAlternativeUri())
                        .setIfNotExist(partRef.getDataUri().getIfNotExist()).build();
                return partRef.changeDataUri(dataUri);
            }
        }

        return null;
    }

}
