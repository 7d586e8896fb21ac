/*
 * A new wizard that Eclipse instantiates from its newWizards element through
 * setInitializationData. The intro action may then call setInitializationData2, and addPages
 * builds one page per projectsetup found for the wizard's id. performFinish turns the pages, or in
 * multi mode the example elements, into MTextProjectInfo. It runs the creation operation in the
 * container, configures the created projects and opens the operation's element. Failures are
 * logged and shown, and returning false keeps the wizard open.
 */
package de.dorrevia.mtext.workbench.product.wizard;

import de.dorrevia.mtext.workbench.product.Product;
import de.dorrevia.mtext.workbench.product.wizard.ExampleMTextProjectCreationFromDirOperationMulti.MTextProjectInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;

/**
 * The new wizard that creates the example projects described by the {@code projectsetup} children
 * of its {@code org.eclipse.ui.newWizards} element (see {@link ExampleMTextProjectCreationUtils}).
 */
public class ExampleMTextProjectCreationWizard extends Wizard implements INewWizard, IExecutableExtension
{
   /**
    * The element the wizard was contributed by; it stays null until setInitializationData runs.
    */
   private IConfigurationElement mWizardConfigElement;
   /**
    * Null unless setInitializationData2 was called. Pages then fall back to an empty name when a
    * project setup names none.
    */
   private String mTerminateIfProjectExists;
   private boolean mMulti;
   /**
    * The examples whose projectsetup children become pages; this list is replaced in addPages.
    */
   private List<IConfigurationElement> mExampleConfigElements = new ArrayList<>();
   /**
    * Kept apart from the pages that the Wizard stores, so that performFinish can pass them as
    * operation parameters.
    */
   private final List<ExampleMTextProjectCreationWizardPage> mPages = new ArrayList<>();

   public ExampleMTextProjectCreationWizard()
   {
      setWindowTitle(WizardsMessages.ExampleProjectCreationWizard_title);
      setNeedsProgressMonitor(true);
   }

   @Override
   public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException
   {
      mWizardConfigElement = config;
      // Without a name attribute, the title set in the constructor stays.
      String name = config.getAttribute("name"); //$NON-NLS-1$
      if (name != null)
      {
         setWindowTitle(name);
      }
   }

   /**
    * Set by the intro action before the pages are added: the project whose existence stops the
    * action (the default project name where a project setup names none) and whether each
    * subfolder of the example becomes a project.
    */
   public void setInitializationData2(String terminateIfProjectExists, boolean multi)
   {
      mTerminateIfProjectExists = terminateIfProjectExists;
      mMulti = multi;
   }

   @Override
   public void init(IWorkbench workbench, IStructuredSelection selection)
   {
      // the projects do not depend on the selection
   }

   @Override
   public void addPages()
   {
      if (mWizardConfigElement != null)
      {
         // Collects every wizard element with this id from any plug-in. If none match, for example
         // because the id attribute is null, the wizard's own element is used instead.
         mExampleConfigElements = ExampleMTextProjectCreationUtils.resolveExampleConfigElement(mWizardConfigElement.getAttribute("id")); //$NON-NLS-1$
         if (mExampleConfigElements.isEmpty())
         {
            mExampleConfigElements.add(mWizardConfigElement);
         }
      }
      List<IConfigurationElement> projectSetups = ExampleMTextProjectCreationUtils.getProjectSetups(mExampleConfigElements);
      for (int i = 0; i < projectSetups.size(); i++)
      {
         IConfigurationElement projectSetup = projectSetups.get(i);
         // The page's starting name is the setup's name attribute, else mTerminateIfProjectExists.
         String projectName = ExampleMTextProjectCreationUtils.getDefaultProjectName(projectSetup, mTerminateIfProjectExists);
         // The index i makes the page names unique: page0, page1 and so on.
         ExampleMTextProjectCreationWizardPage page = new ExampleMTextProjectCreationWizardPage(i, projectSetup, projectName, mMulti);
         mPages.add(page);
         addPage(page);
      }
   }

   @Override
   public boolean performFinish()
   {
      // The intro action finishes the wizard without the dialog, so the pages are checked here too.
      if (mPages.isEmpty() || !canFinish())
      {
         // With no projectsetup there are no pages and nothing to create; canFinish covers pages
         // whose names are invalid or already exist.
         return false;
      }
      MTextProjectInfo[] infos;
      if (mMulti)
      {
         // In multi mode the page names are ignored, and the infos come from the example elements'
         // subfolders.
         infos = MTextProjectInfo.valueOfExampleConfigElement(mExampleConfigElements);
      } else
      {
         infos = MTextProjectInfo.valueOf(mPages.toArray(new IExampleMTextProjectCreationOperationParam[0]));
      }
      IExampleMTextRunnableWithProgress op = ExampleMTextProjectCreationUtils.createOperation(infos, mMulti);
      try
      {
         // fork=false runs the operation in the UI thread, and cancelable=true lets the user
         // cancel it. The delegating operation batches the workspace changes.
         getContainer().run(false, true, new WorkspaceModifyDelegatingOperation(op));
         // Runs only after the whole operation has succeeded. Projects that are not open are
         // skipped.
         ExampleMTextProjectCreationUtils.configureProjects(infos);
      } catch (InvocationTargetException | CoreException e)
      {
         // Unwraps the CoreException that the operation wrapped, so the message shows the real
         // cause, such as a missing plug-in folder.
         Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
         Product.logError(getClass(), WizardsMessages.ExampleProjectCreationWizard_op_error_message, cause);
         MessageDialog.openError(getShell(), WizardsMessages.ExampleProjectCreationWizard_op_error_title,
               WizardsMessages.ExampleProjectCreationWizard_op_error_message + "\n" + cause.getLocalizedMessage()); //$NON-NLS-1$
         return false;
      } catch (InterruptedException e)
      {
         // A canceled run keeps the wizard open without any message.
         return false;
      }
      // The element may be null, which openResource ignores.
      ExampleMTextProjectCreationUtils.openResource(op.getElementToOpen());
      return true;
   }
}
