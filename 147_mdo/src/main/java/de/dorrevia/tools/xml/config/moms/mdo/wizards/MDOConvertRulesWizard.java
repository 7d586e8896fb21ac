package de.dorrevia.tools.xml.config.moms.mdo.wizards;

import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.moms.mdo.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

/**
 * Creates a convert rules file from template "mdo_convertrules_template". The main page derives
 * its default file name from TEMPLATE_ID.
 */
public class MDOConvertRulesWizard  extends SimpleXMLConfigWizard
{
  /**
   *  The template id (file name) for MDO configurations.
   */
  public static final String TEMPLATE_ID = "mdo_convertrules_template";


  /**
   *  Returns the template id (= file name) for the configuration.
   */
  @Override
  public String getDocumentTemplateId()
  {
    // Changing TEMPLATE_ID also changes the default file name, currently
    // mdo_convertrules_template.xml.
    return TEMPLATE_ID;
  }
  

  @Override
  protected String getTitle()
  {
    return Messages.getString("MDOConvertRules");
  }
  
  
  /**
   *  Returns the corresponding plugin id for this wizard.
   */
  @Override
  protected String getPluginId()
  {
    // Must equal MOMSDOEditorResources.PluginID.
    return "de.dorrevia.tools.xml.config.moms.mdo";
  }


  @Override
  public void addPages()
  {
    super.addPages();

    mMainPage.setTitle(Messages.getString("MDOConvertRules.Wizard.MAIN_PAGE_TITLE"));
    mMainPage.setDescription(Messages.getString("MDOConvertRules.Wizard.MAIN_PAGE_DESCRIPTION"));
  }

  
  /**
   *  Creates the main page for the wizard.
   */
  @Override
  protected SimpleNewFileWizardMainPage createMainPage()
  {
    return new MDOConvertRulesWizardMainPage(mWorkbenchSelection);
  }

  
}
