/*
 * Main page of the convert rules wizard; its default file name is the template id plus .xml, which
 * gives mdo_convertrules_template.xml.
 */
package de.dorrevia.tools.xml.config.moms.mdo.wizards;

import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizardPage;

import org.eclipse.jface.viewers.ISelection;

public class MDOConvertRulesWizardMainPage extends SimpleXMLConfigWizardPage
{
  public MDOConvertRulesWizardMainPage(ISelection selection)
  {
    super(selection);
  }
  

  @Override
  protected String getDefaultFileName()
  {
    return MDOConvertRulesWizard.TEMPLATE_ID + ".xml";
  }
  
}
