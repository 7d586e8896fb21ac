/*
 * Main page used by both MOMS configuration wizards. It passes the selection to its parent and
 * sets the proposed file name to moms.conf.xml.
 */
package de.dorrevia.tools.xml.config.moms.wizards;

import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizardPage;

import org.eclipse.jface.viewers.ISelection;

public class MOMSXMLConfigWizardMainPage extends SimpleXMLConfigWizardPage
{

  public MOMSXMLConfigWizardMainPage(ISelection selection)
  {
    super(selection);
  }

  @Override
  protected String getDefaultFileName()
  {
    return "moms.conf.xml"; //$NON-NLS-1$
  }

}
