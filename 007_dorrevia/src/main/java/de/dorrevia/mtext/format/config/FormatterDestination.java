/*
 * Destination that also carries an extension configuration for an OCL handler, set by the parser
 * and turned into a handler instance on demand through the base class's extension loading.
 */
package de.dorrevia.mtext.format.config;

import de.dorrevia.extension.ExtensionConfiguration;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.format.ext.OCLHandler;

/**
 * Extends destination configuration with configuration for OCL handler.
 */
public class FormatterDestination extends Destination
{
    private ExtensionConfiguration mOCLHandlerConfiguration;

    public FormatterDestination(FormatterDestination aDestination)
    {
        super(aDestination);
        // Shares the template's configuration object by reference rather than duplicating it.
        this.mOCLHandlerConfiguration = aDestination.getOCLHandlerConfiguration();
    }

    public FormatterDestination()
    {
        super();
    }

    public ExtensionConfiguration getOCLHandlerConfiguration()
    {
        return mOCLHandlerConfiguration;
    }

    public void setOCLHandlerConfiguration(ExtensionConfiguration aHandlerConfiguration)
    {
        mOCLHandlerConfiguration = aHandlerConfiguration;
    }

    /**
     * Creates the handler from the stored configuration; the cast fails if the configured class is
     * not an OCLHandler.
     */
    public OCLHandler getOCLHandler() throws ConfigurationException
    {
        return (OCLHandler) getExtensionInstance(mOCLHandlerConfiguration);
    }
}
