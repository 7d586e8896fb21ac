package de.dorrevia.mtext.tonic.api.provisioning;

/**
 * This exception is used for data provisioning errors. It is thrown e.g. by an {@link AttachmentProvider}.
 */
public class AttachmentProviderException extends Exception
{
    /**
     * Fixed so serialized instances stay readable; changing it breaks deserializing previously
     * serialized forms.
     */
    private static final long serialVersionUID = 5380362789632427496L;

    public AttachmentProviderException(final String message)
    {
        super(message);
    }

    public AttachmentProviderException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
