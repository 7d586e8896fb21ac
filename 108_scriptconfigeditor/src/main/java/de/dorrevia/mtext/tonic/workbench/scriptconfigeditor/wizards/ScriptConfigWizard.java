/*
 * Creates script configuration XML files through the inherited XML config wizard by supplying its
 * template ID, title, plugin ID and a custom main page. addPages lets the base class build the
 * pages first and then relabels the main page. On finish, a file that already exists is opened in
 * its editor rather than created again.
 */
package de.dorrevia.mtext.tonic.workbench.scriptconfigeditor.wizards;

import de.dorrevia.mtext.tonic.workbench.scriptconfigeditor.Messages;
import de.dorrevia.mtext.tonic.workbench.scriptconfigeditor.res.ScriptConfigEditorResources;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizard;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard for creating script configuration files.
 */
public class ScriptConfigWizard extends SimpleXMLConfigWizard {

   public static final String TEMPLATE_ID = "script_config_template";

   public String getDocumentTemplateId() {
      return TEMPLATE_ID;
   }

   protected String getTitle() {
      return Messages.getString("ScriptConfigWizard.TITLE");
   }

   @Override
   public void addPages() {
      super.addPages();

      // These texts are set after super.addPages(), so they are applied to the page the base class
      // has just set up.
      mMainPage.setTitle(Messages.getString("ScriptConfigWizard.MAIN_PAGE_TITLE"));
      mMainPage.setDescription(Messages.getString("ScriptConfigWizard.MAIN_PAGE_DESCRIPTION"));
   }

   protected String getPluginId() {
      return ScriptConfigEditorResources.PluginID;
   }

   protected SimpleNewFileWizardMainPage createMainPage() {
      return new ScriptConfigWizardMainPage(mWorkbenchSelection);
   }

   public boolean performFinish() {
      IFile file = mMainPage.getFile();
      // An existing file is only opened, never rewritten; a null file or one not yet on disk is
      // passed to the base class finish, which creates it.
      if (file != null && file.exists()) {
         IWorkbenchPage page = EclipseUtils.getActiveWorkbenchPage();
         try {
            IDE.openEditor(page, file);

            return true;
         } catch (PartInitException e) {
            // If the editor fails to open, the error is logged and finish returns false, which
            // keeps the wizard open.
            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
         }
         return false;
      }
      return super.performFinish();
   }

}
