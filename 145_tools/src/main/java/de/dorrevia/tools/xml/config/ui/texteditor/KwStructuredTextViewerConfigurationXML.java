/*
 * Subclasses the WST XML text viewer configuration without adding or overriding any behavior.
 */
package de.dorrevia.tools.xml.config.ui.texteditor;

import org.eclipse.wst.xml.ui.StructuredTextViewerConfigurationXML;

public class KwStructuredTextViewerConfigurationXML extends StructuredTextViewerConfigurationXML
{

   public KwStructuredTextViewerConfigurationXML()
   {
      super();
   }
}
