/*
 * Wizard that creates an ITFrank variant of the MOMS XML configuration through the shared simple
 * XML config wizard. It differs from the plain MOMS wizard only in its template ID and message
 * keys.
 */
package de.dorrevia.tools.xml.config.moms.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.moms.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

public class MOMSITFrankXMLConfigWizard extends SimpleXMLConfigWizard
{

  /**
   * Distinct from moms_conf_template, so this wizard selects the ITFrank template.
   */
  public static final String TEMPLATE_ID = "moms_itfrank_conf_template"; //$NON-NLS-1$

  @Override
  public String getDocumentTemplateId()
  {
    return TEMPLATE_ID;
  }

  @Override
  protected String getTitle()
  {
    return Messages.getString("MOMSITFrankXMLConfigWizard.TITLE"); //$NON-NLS-1$
  }

  @Override
  public void addPages()
  {
    // The base pages are added first, and then the main page's title and description are set from
    // this bundle's ITFrank message keys.
    super.addPages();

    mMainPage.setTitle(Messages
        .getString("MOMSITFrankXMLConfigWizard.MAIN_PAGE_TITLE")); //$NON-NLS-1$
    mMainPage.setDescription(Messages
        .getString("MOMSITFrankXMLConfigWizard.MAIN_PAGE_DESCRIPTION")); //$NON-NLS-1$
  }

  @Override
  protected String getPluginId()
  {
    return "de.dorrevia.tools.xml.config.moms"; //$NON-NLS-1$
  }

  @Override
  protected SimpleNewFileWizardMainPage createMainPage()
  {
    // Uses the same page class as the plain MOMS wizard, so this variant also proposes
    // moms.conf.xml as the file name.
    return new MOMSXMLConfigWizardMainPage(mWorkbenchSelection);
  }

}
