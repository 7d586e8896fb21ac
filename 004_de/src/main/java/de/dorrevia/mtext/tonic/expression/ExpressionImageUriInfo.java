/*
 * Builds an operation that gives an image a new data URI whose URI has had the given prefix
 * removed by prepareNewExpression.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;

public class ExpressionImageUriInfo extends ExpressionElementInfo<Image> {
	public ExpressionImageUriInfo(Image infoObject, ExpressionType expressionType) {
		super(infoObject, expressionType);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		Image image = getInfoObject();
		// When the image has no data URI, the checks below run on an empty string instead.
		String expression = image.getDataUri() != null ? image.getDataUri().getUri() : "";
		if (expression.contains(prefixToDelete)) {
			String newExpression = prepareNewExpression(prefixToDelete, expression);
			// Null is returned both when the prefix is absent and when the rewrite leaves the URI
			// unchanged.
			if (!expression.equals(newExpression)) {
				// A new DataUri is built, carrying over the alternative URI and if-not-exist
				// setting from the current one.
				DataUri dataUri = DataUri.builder()
					.setUri(newExpression)
					.setAlternativeUri(image.getDataUri().getAlternativeUri())
					.setIfNotExist(image.getDataUri().getIfNotExist())
					.build();
				return image.setImageDataUri(dataUri);
			}
		}
		return null;
	}
}
