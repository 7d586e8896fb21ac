package de.dorrevia.tools.xml.config.moms.mdo.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.moms.mdo.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

/**
 * Creates an MDO configuration from template "mdo_conf_template". Its main page requires a
 * providers configuration in the target container.
 */
public class MDOConfigurationWizard extends SimpleXMLConfigWizard
{
  /**
   *  The template id (file name) for MDO configurations.
   */
  public static final String TEMPLATE_ID = "mdo_conf_template";


  /**
   *  Returns the template id (= file name) for the configuration.
   */
  @Override
  public String getDocumentTemplateId()
  {
    return TEMPLATE_ID;
  }


  /**
   *  Returns the title of the wizard.
   */
  @Override
  protected String getTitle()
  {
    return Messages.getString("MDOConfiguration");
  }


  @Override
  public void addPages()
  {
    super.addPages();

    // mMainPage is used only after super.addPages has run.
    mMainPage.setTitle(Messages.getString("MDOConfiguration.Wizard.MAIN_PAGE_TITLE"));
    mMainPage.setDescription(Messages.getString("MDOConfiguration.Wizard.MAIN_PAGE_DESCRIPTION"));
  }
  
  
  /**
   *  Returns the corresponding plugin id for this wizard.
   */
  @Override
  protected String getPluginId()
  {
    // Must equal MOMSDOEditorResources.PluginID; the two strings are kept separately.
    return "de.dorrevia.tools.xml.config.moms.mdo";
  }


  /**
   *  Creates the main page for the wizard.
   */
  @Override
  protected SimpleNewFileWizardMainPage createMainPage()
  {
    return new MDOConfigurationWizardMainPage(mWorkbenchSelection);
  }


}
