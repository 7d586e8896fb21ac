package de.dorrevia.mtext.tonic.api.provisioning;

import java.io.InputStream;

/**
 * This interface is applied for data processing. It is implemented by the user. It is used to
 * map attachment names to data streams.
 */
public interface AttachmentProvider
{
    /**
     * Called for binary data retrieval.
     * @param context Provisioning context
     * @param attachmentName Name of the attachment.
     * @return Stream for data access.
     */
    InputStream provideAttachment(AttachmentProviderContext context, String attachmentName)
            throws AttachmentProviderException;
}
