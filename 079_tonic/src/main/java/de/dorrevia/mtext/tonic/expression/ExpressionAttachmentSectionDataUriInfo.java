/*
 * Strips a prefix from the main URI of an attachment section's data URI and returns the section's
 * set operation. It returns null when nothing changes or the set fails.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

public class ExpressionAttachmentSectionDataUriInfo extends ExpressionElementInfo<AttachmentSection>
{
	public ExpressionAttachmentSectionDataUriInfo(AttachmentSection infoObject, ExpressionType expressionType)
	{
		super(infoObject, expressionType);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete)
	{
		final AttachmentSection attachmentSection = getInfoObject();

		// A missing data URI is read as an empty expression.
		String expression = attachmentSection.getDataUri() != null ? attachmentSection.getDataUri().getUri() : "";
		if (expression.contains(prefixToDelete))
		{
			final String newExpression = prepareNewExpression(prefixToDelete, expression);
			if (!expression.equals(newExpression))
			{
				try
				{
					// The new DataUri keeps the alternative URI and the if-not-exist setting and
					// replaces only the main URI.
					final DataUri dataUri = DataUri.builder().setUri(newExpression).
							setAlternativeUri(attachmentSection.getDataUri().getAlternativeUri()).
							setIfNotExist(attachmentSection.getDataUri().getIfNotExist()).build();
					// The current user roles, taken from context, are passed along with the new
					// data URI.
					final Operation operation = attachmentSection.setDataUri(dataUri, UserRolesContext.getUserRolesFromContext());
					return operation;
				}
				catch (OperationFailedException e)
				{
					// A failed set is logged with the new URI, and the method goes on to return
					// null.
					Logger logger = StaticLoggerFactory.getLogger(getClass());
					logger.error("Error extracting attachment DataURI: " + newExpression, e);
				}
			}
		}
		return null;
	}
}
