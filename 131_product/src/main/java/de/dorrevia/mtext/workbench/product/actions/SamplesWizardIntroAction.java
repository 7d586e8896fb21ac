/*
 * Runs an example-project creation wizard from an intro action, with a check before it starts and
 * a confirmation after it finishes. prepare runs first and stops when a project it would create
 * already exists. It checks either the single name in the terminateIfProjectExists parameter or,
 * when the multi parameter is set, every project derived from the subdirectories of the wizard's
 * example setups. setInitializationData and init then pass the same parameters and the workbench
 * to the wizard, which must be an ExampleMTextProjectCreationWizard. afterOpen can finish the
 * wizard without user input and confirms success for two fixed wizard ids.
 */
package de.dorrevia.mtext.workbench.product.actions;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.product.Messages;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationFromDirOperationMulti;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationUtils;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class SamplesWizardIntroAction extends RunWizardIntroAction
{
   protected static final String PROPERTY_TERMINATE_IF_PROJECT_EXISTS = "terminateIfProjectExists";
   protected static final String PROPERTY_MULTI_SAMPLES = "multi";
   
   /**
    * Every wizard this action receives is cast here, so a wizard of any other type raises
    * ClassCastException.
    */
   private ExampleMTextProjectCreationWizard getMTextProjectCreationWizard(Wizard wizard)
   {
      return (ExampleMTextProjectCreationWizard)wizard;
   }

   /**
    * Check if the MTProjekt to create already exists and in that case terminate execution.
    */
   @Override
   protected boolean prepare(Properties params)
   {
      String extensionId = params.getProperty("wizardId");
      String terminateIfProjectExists = params.getProperty(PROPERTY_TERMINATE_IF_PROJECT_EXISTS);
      // The multi flag widens the check from one named project to the full set of projects the
      // example would create.
      boolean multi = getPropertyBoolean(params, PROPERTY_MULTI_SAMPLES);
      
      IWorkspaceRoot res = ResourcesPlugin.getWorkspace().getRoot();
      if (multi)
      {
         List<IConfigurationElement> exampleConfigElement = ExampleMTextProjectCreationUtils.resolveExampleConfigElement(extensionId);
         ExampleMTextProjectCreationFromDirOperationMulti.MTextProjectInfo[] projectInfos = ExampleMTextProjectCreationFromDirOperationMulti.MTextProjectInfo.valueOfExampleConfigElement(exampleConfigElement);
         // Rewrites the infos in place so each import row stands for one subdirectory of the
         // example source and holds that subdirectory's name at index 3; without this the names
         // read below would still be null.
         ExampleMTextProjectCreationFromDirOperationMulti.convertSubDirs(projectInfos);
         // All clashes are gathered before reporting, so the user sees every existing name in one
         // dialog instead of one at a time.
         List<String> existsProjects = new ArrayList<>(64);
         
         for (int i = 0; i < projectInfos.length; i++)
         {
            ExampleMTextProjectCreationFromDirOperationMulti.MTextProjectInfo textProjectInfo = projectInfos[i];
            String[][] importParams = textProjectInfo.importParams;
            for (int j = 0; j < importParams.length; j++) 
            {
               String[] importParam = importParams[j];
               String projectName = importParam[3];
               IProject project = res.getProject(projectName);
               if (project.exists())
               {
                  existsProjects.add(project.getName());
               }
            }
         }
         if (!existsProjects.isEmpty())
         {
            // List.toString joins the names as, for example, [Alpha, Beta], and that text is
            // inserted into the message.
            String projectNames = existsProjects.toString();
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            String dialogTitle = Messages.getString("SamplesWizardIntroAction.ALREADY_EXISTS_CONFIRMATION_TITLE");
            String dialogMessage = Messages.format("SamplesWizardIntroAction.ALREADY_EXISTS_INFO", projectNames);
            MessageDialog.openInformation(shell, dialogTitle, dialogMessage);
            return false;
         }

      }
      // The single-name check also runs in multi mode once the loop has found no clash, so both
      // parameters can be given together.
      if (terminateIfProjectExists != null)
      {
         IProject project = res.getProject(terminateIfProjectExists);
         if (project.exists())
         {
            Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
            String dialogTitle = Messages.getString("SamplesWizardIntroAction.ALREADY_EXISTS_CONFIRMATION_TITLE");
            String dialogMessage = Messages.format("SamplesWizardIntroAction.ALREADY_EXISTS_INFO", terminateIfProjectExists);
            MessageDialog.openInformation(shell, dialogTitle, dialogMessage);
            return false;
         }
      }
      return true;
   }
   
   @Override
   protected void setInitializationData(Wizard wizard, IConfigurationElement configurationElement, boolean runOnBackround, Properties params)
   {
      String terminateIfProjectExists = params.getProperty(PROPERTY_TERMINATE_IF_PROJECT_EXISTS);
      boolean multi = getPropertyBoolean(params, PROPERTY_MULTI_SAMPLES);
      ExampleMTextProjectCreationWizard mtextProjectWizard = getMTextProjectCreationWizard(wizard);
      // Hands the wizard the same two parameters prepare read; a null name means no project name
      // was given.
      mtextProjectWizard.setInitializationData2(terminateIfProjectExists, multi);
   }
   
   @Override
   protected void init(Wizard wizard, IWorkbench workbench, IStructuredSelection currentSelection)
   {
      ExampleMTextProjectCreationWizard mtextProjectWizard = getMTextProjectCreationWizard(wizard);
      mtextProjectWizard.init(workbench, currentSelection);
   }
   
   @Override
   protected void afterOpen(Wizard wizard, WizardDialog dialog, boolean runOnBackround, String wizardId)
   {
      // In background mode the wizard finishes straight after opening and its dialog is closed, so
      // no page waits for the user.
      if (runOnBackround)
      {
         wizard.performFinish();
         dialog.close();
      }

      // confirmation message for configuration and sample project
      if ("de.dorrevia.mtext.workbench.product.ConfigurationProject".equals(wizardId) || "de.dorrevia.mtext.workbench.product.SampleProject".equals(wizardId))
      {
         // The dialog's current message becomes the title of the confirmation, and an empty or
         // null message falls back to the generic info title.
         String title = dialog.getMessage();
         if (title == null || title.isEmpty())
         {
            title = Messages.getString("WizardIntroAction.INFO_TITLE");
         }
         String dialogMessage = Messages.getString("WizardIntroAction.OPERATION_SUCCESSFULLY");
         CommonPlugin.displayMessage(null, title, dialogMessage);
      }
   }
}
