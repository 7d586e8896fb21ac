package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.Language;

/**
 * Interface to provide auto correction configurations.
 */
public interface AutoCorrectionConfigProvider
{
    /**
     * Returns the autocorrection config for the given language.
     * 
     * @param locale the language to retrieve the config for
     * @return the config or {@code null} if no config is available
     */
    AutoCorrectionConfig getConfig(Language locale);
}
