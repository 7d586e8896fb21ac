package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.provider.ProviderException;

/**
 * Exception thrown if M/TEXT manager runtime is not available.
 */
public class KernelNotAvailableException extends ProviderException
{
    private static final long serialVersionUID = -3025498297174468075L;

    /**
     * Creates instance of a new exception.
     */
    public KernelNotAvailableException()
    {
        // The first text is fixed English; the second is looked up through UI, so UI.getInstance()
        // must be usable when this is created.
        super("M/TEXT runtime is not available.",UI.getInstance().formatMessage("ERROR_RUNTIME_NOT_AVAILABLE"));
    }
}
