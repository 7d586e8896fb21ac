/*
 * Main page of the providers configuration wizard; it proposes moms.mdo.providers.conf.xml, the
 * same name the main configuration page expects to find in its container.
 */
package de.dorrevia.tools.xml.config.moms.mdo.wizards;

import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizardPage;

import org.eclipse.jface.viewers.ISelection;

public class MDOProvidersConfigurationWizardMainPage extends SimpleXMLConfigWizardPage
{
  public MDOProvidersConfigurationWizardMainPage(ISelection selection)
  {
    super(selection);
  }

  
  @Override
  protected String getDefaultFileName()
  {
    return "moms.mdo.providers.conf.xml";
  }
  
}
