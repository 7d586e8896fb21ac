/*
 * HTML reader configuration that adds nothing and only forwards both settings objects to its
 * parent.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.config.GlobalSettings;

public class HtmlReaderConfiguration extends ConverterReaderConfiguration
{
  public HtmlReaderConfiguration(GlobalSettings globalSettings, MTextDocumentReaderConfiguration config)
  {
    super(globalSettings, config);
  }
}
