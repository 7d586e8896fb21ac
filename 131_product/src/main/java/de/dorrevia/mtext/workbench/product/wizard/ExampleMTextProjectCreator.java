package de.dorrevia.mtext.workbench.product.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.product.Product;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationFromDirOperationMulti.MTextProjectInfo;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;

/**
 * Creates the example projects of an example wizard without opening the wizard, under a busy
 * cursor and a progress dialog.
 */
public class ExampleMTextProjectCreator
{
   /**
    * Creates the projects described by the {@code projectsetup} children of the new wizard with
    * the given id.
    *
    * @param wizardId the id of the example wizard in {@code org.eclipse.ui.newWizards}
    * @param terminateIfProjectExists the project name for a project setup that names none
    * @param multi whether each subfolder of an example becomes a project of its own
    * @return true if the projects were created
    */
   public boolean createExample(String wizardId, String terminateIfProjectExists, boolean multi)
   {
      Shell shell = CommonPlugin.getActiveShell();
      List<IConfigurationElement> examples = ExampleMTextProjectCreationUtils.resolveExampleConfigElement(wizardId);
      List<IConfigurationElement> projectSetups = ExampleMTextProjectCreationUtils.getProjectSetups(examples);
      if (projectSetups.isEmpty())
      {
         Product.logError(getClass(), WizardsMessages.ExampleProjectCreationWizardPage_error_noexample + " " + wizardId, null); //$NON-NLS-1$
         CommonPlugin.displayErrorMessage(shell, WizardsMessages.ExampleProjectCreationWizard_op_error_title,
               WizardsMessages.ExampleProjectCreationWizardPage_error_noexample);
         return false;
      }

      MTextProjectInfo[] infos;
      if (multi)
      {
         infos = MTextProjectInfo.valueOfExampleConfigElement(examples);
      } else
      {
         String[] projectNames = new String[projectSetups.size()];
         for (int i = 0; i < projectNames.length; i++)
         {
            projectNames[i] = ExampleMTextProjectCreationUtils.getDefaultProjectName(projectSetups.get(i), terminateIfProjectExists);
         }
         infos = MTextProjectInfo.valueOf(projectNames, projectSetups.toArray(new IConfigurationElement[0]));
      }

      IExampleMTextRunnableWithProgress op = ExampleMTextProjectCreationUtils.createOperation(infos, multi);
      if (!CommonPlugin.busyCursorWhile(shell, WizardsMessages.ExampleProjectCreationWizard_op_error_title,
            new WorkspaceModifyDelegatingOperation(op)))
      {
         return false;
      }
      try
      {
         ExampleMTextProjectCreationUtils.configureProjects(infos);
      } catch (CoreException e)
      {
         Product.logError(getClass(), WizardsMessages.ExampleProjectCreationWizard_op_error_message, e);
         CommonPlugin.displayErrorMessage(shell, WizardsMessages.ExampleProjectCreationWizard_op_error_title, e.getLocalizedMessage());
         return false;
      }
      ExampleMTextProjectCreationUtils.openResource(op.getElementToOpen());
      return true;
   }
}
