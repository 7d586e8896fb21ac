/*
 * Rewrites the URI of an image's data URI and returns the operation that sets the rebuilt data URI
 * on the image, or null when nothing changes.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;

public class ExpressionImageUriInfo extends ExpressionElementInfo<Image> {

	public ExpressionImageUriInfo(Image infoObject, ExpressionType type) {
		super(infoObject, type);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		Image image = getInfoObject();
		// An image without a data URI is treated as having an empty URI.
		String expression = image.getDataUri() != null ? image.getDataUri().getUri() : "";
		if (expression.contains(prefixToDelete)) {
			String newExpression = prepareNewExpression(prefixToDelete, expression);
			if (!expression.equals(newExpression)) {
				// A new data URI is built in which only the URI changes; the alternative URI and
				// the if-not-exist setting are copied over.
				DataUri dataUri = DataUri.builder()
						.setUri(newExpression)
						.setAlternativeUri(image.getDataUri().getAlternativeUri())
						.setIfNotExist(image.getDataUri().getIfNotExist()).build();
				return image.setImageDataUri(dataUri);
			}
		}
		return null;
	}
	
	
}
