package de.dorrevia.mtext.tonic.api.provisioning;

/**
 * This interface is used to provide information to the data provider.
 */
public interface AttachmentProviderContext
{
    /**
     * Used to check if a data provider provides some data for a given name.
     * @param attachmentName Name of the attachment to check.
     * @return True, if an attachment for the given name is provided.
     */
    boolean hasAttachment(String attachmentName);
}
