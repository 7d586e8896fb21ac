/*
 * Main page of the custom view configuration wizard; it proposes moms.mdo.customview.conf.xml and
 * otherwise keeps the parent page's behaviour.
 */
package de.dorrevia.tools.xml.config.moms.mdo.wizards;

import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizardPage;

import org.eclipse.jface.viewers.ISelection;

public class MDOCustomViewConfigurationWizardMainPage extends SimpleXMLConfigWizardPage
{
  public MDOCustomViewConfigurationWizardMainPage(ISelection selection)
  {
    super(selection);
  }

  
  @Override
  protected String getDefaultFileName()
  {
    return "moms.mdo.customview.conf.xml";
  }
  
}
