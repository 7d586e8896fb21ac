package de.dorrevia.tools.xml.config.moms.mdo.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.moms.mdo.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

/**
 * Creates a custom view configuration from template "mdo_customview_template". Its main page sets
 * only the default file name.
 */
public class MDOCustomViewConfigurationWizard extends SimpleXMLConfigWizard
{
  /**
   *  The template id (file name) for MDO configurations.
   */
  public static final String TEMPLATE_ID = "mdo_customview_template";


  /**
   *  Returns the template id (= file name) for the configuration.
   */
  @Override
  public String getDocumentTemplateId()
  {
    return TEMPLATE_ID;
  }
  

  @Override
  protected String getTitle()
  {
    return Messages.getString("MDOCustomViewConfiguration");
  }
  

  @Override
  public void addPages()
  {
    super.addPages();

    // mMainPage is used only after super.addPages has run.
    mMainPage.setTitle(Messages.getString("MDOCustomViewConfiguration.Wizard.MAIN_PAGE_TITLE"));
    mMainPage.setDescription(Messages.getString("MDOCustomViewConfiguration.Wizard.MAIN_PAGE_DESCRIPTION"));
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
    return new MDOCustomViewConfigurationWizardMainPage(mWorkbenchSelection);
  }

  
}
