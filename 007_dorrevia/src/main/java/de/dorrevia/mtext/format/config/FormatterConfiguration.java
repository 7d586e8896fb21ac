/*
 * Holds the outcome of a formatter configuration parse: the base destination data, the global
 * formatter settings (defaults until the parser replaces them) and the name of the configuration
 * document.
 */
package de.dorrevia.mtext.format.config;

import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.resource.DocumentName;

/**
 * Servers concrete configuration object for formatters.
 */
public class FormatterConfiguration extends DestinationConfiguration
{
    /**
     * Starts as a default-filled instance, so callers get usable settings even if setGlobal is
     * never called.
     */
    private GlobalSettings mGlobal = new GlobalSettings();

    private DocumentName mConfigurationDocumentName;

    public GlobalSettings getGlobal()
    {
        return mGlobal;
    }

    public void setGlobal(GlobalSettings aValue)
    {
        mGlobal = aValue;
    }

    public void setConfigurationDocumentName(DocumentName source)
    {
        mConfigurationDocumentName = source;
    }

    public DocumentName getConfigurationDocumentName()
    {
        return mConfigurationDocumentName;
    }
}
