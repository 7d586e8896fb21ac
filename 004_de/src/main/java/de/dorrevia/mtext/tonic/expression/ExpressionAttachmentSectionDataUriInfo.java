/*
 * Rewrites the URI of an attachment section's data URI after a prefix is deleted. The change is
 * wrapped in a set-data-URI operation built with the user roles taken from the current context. A
 * section without a data URI is read as an empty expression, so it yields no operation.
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
        AttachmentSection attachmentSection = getInfoObject();
        // The null check keeps a missing data URI from failing here. The later getDataUri calls
        // rely on reaching them only when this URI was present.
        String expression = attachmentSection.getDataUri() != null
            ? attachmentSection.getDataUri().getUri()
            : "";
        if (expression.contains(prefixToDelete))
        {
            String newExpression = prepareNewExpression(prefixToDelete, expression);
            if (!expression.equals(newExpression))
            {
                try
                {
                    // Only the URI changes. The alternative URI and the if-not-exist setting are
                    // copied so the rest of the reference stays as it was.
                    DataUri dataUri = DataUri.builder()
                        .setUri(newExpression)
                        .setAlternativeUri(attachmentSection.getDataUri().getAlternativeUri())
                        .setIfNotExist(attachmentSection.getDataUri().getIfNotExist())
                        .build();
                    return attachmentSection.setDataUri(dataUri, UserRolesContext.getUserRolesFromContext());
                }
                catch (OperationFailedException e)
                {
                    Logger logger = StaticLoggerFactory.getLogger(getClass());
                    logger.error("Error extracting attachment DataURI: " + newExpression, e);
                    return null;
                }
            }
        }
        return null;
    }
}
