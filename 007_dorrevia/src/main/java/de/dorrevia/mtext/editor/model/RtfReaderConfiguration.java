/*
 * Configuration for the RTF reader. It passes the global settings and the reader configuration
 * unchanged to ConverterReaderConfiguration.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.config.GlobalSettings;

public class RtfReaderConfiguration extends ConverterReaderConfiguration {

    public RtfReaderConfiguration(GlobalSettings globalSettings, MTextDocumentReaderConfiguration config) {
        super(globalSettings, config);
    }	
}
