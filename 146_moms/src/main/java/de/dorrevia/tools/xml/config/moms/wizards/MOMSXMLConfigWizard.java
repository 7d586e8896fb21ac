/*
 * Wizard that creates a MOMS XML configuration file through the shared simple XML config wizard.
 * It supplies the template ID, plug-in ID, localized texts and the main page that proposes a
 * default file name.
 */
package de.dorrevia.tools.xml.config.moms.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.moms.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

public class MOMSXMLConfigWizard extends SimpleXMLConfigWizard
{

  public static final String TEMPLATE_ID = "moms_conf_template"; //$NON-NLS-1$

  @Override
  public String getDocumentTemplateId()
  {
    return TEMPLATE_ID;
  }

  @Override
  protected String getTitle()
  {
    return Messages.getString("MOMSXMLConfigWizard.TITLE"); //$NON-NLS-1$
  }

  @Override
  public void addPages()
  {
    // The base pages are added first, and then the main page texts are set from the MOMS message
    // keys.
    super.addPages();

    mMainPage.setTitle(Messages
        .getString("MOMSXMLConfigWizard.MAIN_PAGE_TITLE")); //$NON-NLS-1$
    mMainPage.setDescription(Messages
        .getString("MOMSXMLConfigWizard.MAIN_PAGE_DESCRIPTION")); //$NON-NLS-1$
  }

  @Override
  protected String getPluginId()
  {
    // This is the same plug-in ID that the ITFrank wizard returns.
    return "de.dorrevia.tools.xml.config.moms"; //$NON-NLS-1$
  }

  @Override
  protected SimpleNewFileWizardMainPage createMainPage()
  {
    return new MOMSXMLConfigWizardMainPage(mWorkbenchSelection);
  }

}
