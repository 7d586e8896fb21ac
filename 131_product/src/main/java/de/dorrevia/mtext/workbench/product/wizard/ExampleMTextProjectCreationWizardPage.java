/*
 * A wizard page showing a projectsetup's label and, outside multi mode, a text field for the
 * project name. validate runs once when the control is built and again on every edit. It sets the
 * error message and the page completeness that the wizard's canFinish relies on. The operation
 * reads the name and the setup element through the parameter interface.
 */
package de.dorrevia.mtext.workbench.product.wizard;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * One page per {@code projectsetup} element: its label and, unless the projects are named by the
 * example's subfolders (multi mode), the name of the project to create, which must not exist yet.
 */
public class ExampleMTextProjectCreationWizardPage extends WizardPage implements IExampleMTextProjectCreationOperationParam
{
   private final IConfigurationElement mProjectSetup;
   private final boolean mMulti;
   /**
    * Starts as the default name, or "" when there is none. After each edit it holds the trimmed
    * field text.
    */
   private String mProjectName;

   public ExampleMTextProjectCreationWizardPage(int pageNumber, IConfigurationElement projectSetup, String defaultProjectName, boolean multi)
   {
      // The page number keeps page names unique within the wizard.
      super("page" + pageNumber); //$NON-NLS-1$
      mProjectSetup = projectSetup;
      mMulti = multi;
      mProjectName = defaultProjectName == null ? "" : defaultProjectName; //$NON-NLS-1$

      String title = projectSetup.getAttribute("pagetitle"); //$NON-NLS-1$
      // A missing pagetitle or pagedescription falls back to the generic wizard messages.
      setTitle(title != null ? title : WizardsMessages.ExampleProjectCreationWizardPage_title);
      String description = projectSetup.getAttribute("pagedescription"); //$NON-NLS-1$
      setDescription(description != null ? description : WizardsMessages.ExampleProjectCreationWizardPage_description);
   }

   @Override
   public void createControl(Composite parent)
   {
      Composite composite = new Composite(parent, SWT.NONE);
      // Two columns: the label spans both, and the name row puts its caption beside the field.
      composite.setLayout(new GridLayout(2, false));
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      String labelText = mProjectSetup.getAttribute("label"); //$NON-NLS-1$
      if (labelText != null)
      {
         Label label = new Label(composite, SWT.WRAP);
         label.setText(labelText);
         GridData data = new GridData(GridData.FILL_HORIZONTAL);
         data.horizontalSpan = 2;
         label.setLayoutData(data);
      }
      // In multi mode there is no field and no check, so the page is always complete.
      if (!mMulti)
      {
         Label nameLabel = new Label(composite, SWT.NONE);
         nameLabel.setText(WizardsMessages.ExampleProjectCreationWizardPage_projectname);
         Text nameText = new Text(composite, SWT.BORDER);
         nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
         nameText.setText(mProjectName);
         nameText.addModifyListener(e -> {
            // Trimmed, so "  Demo " is validated and created as "Demo".
            mProjectName = nameText.getText().trim();
            validate();
         });
      }
      setControl(composite);
      // The first validate flags an empty or already existing default name before the user types.
      // For example, an empty name fails validateName.
      validate();
   }

   private void validate()
   {
      String error = null;
      if (!mMulti)
      {
         IWorkspace workspace = ResourcesPlugin.getWorkspace();
         // validateName checks only the syntax of a project name; existing projects are rejected
         // in the next branch.
         IStatus status = workspace.validateName(mProjectName, IResource.PROJECT);
         if (!status.isOK())
         {
            error = status.getMessage();
         } else if (workspace.getRoot().getProject(mProjectName).exists())
         {
            error = NLS.bind(WizardsMessages.ExampleProjectCreationWizardPage_error_alreadyexists, mProjectName);
         }
      }
      setErrorMessage(error);
      // Page completeness feeds canFinish, which performFinish checks as well.
      setPageComplete(error == null);
   }

   @Override
   public String getProjectName()
   {
      // An untouched default is returned as given, without trimming.
      return mProjectName;
   }

   @Override
   public IConfigurationElement getExampleProjectSetupConfigurationElement()
   {
      return mProjectSetup;
   }
}
