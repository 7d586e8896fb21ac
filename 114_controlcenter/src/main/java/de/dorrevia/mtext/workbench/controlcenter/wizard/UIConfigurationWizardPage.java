/*
 * Offers three check boxes for the UI layout files the wizard should create. createControl and
 * every toggle run checkValues. checkValues requires the "/Configuration" container to exist and
 * be accessible, rejects any checked file that already exists there, and requires at least one box
 * to be checked. updateStatus sets the error text and the page-complete flag together. The wizard
 * reads the choices through the three isXSelected methods.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class UIConfigurationWizardPage extends WizardPage
{
  private Button mChkDocumentList;

  private Button mChkEditor;

  private Button mChkPreview;

  /**
   * Creates the page for selecting the UI configurations to create.
   */
  public UIConfigurationWizardPage()
  {
    super("mainPage");
    setTitle(Messages.getString("UIConfigurationWizardPage.TITLE"));
    setDescription(Messages.getString("UIConfigurationWizardPage.DESCRIPTION"));
    setImageDescriptor(ImageDescriptor.createFromFile(ControlCenterPlugin.class, "icons/ui_conf_wiz.gif")); //$NON-NLS-1$
  }

  /**
   * @see IDialogPage#createControl(Composite)
   */

  public void createControl(Composite parent)
  {
    Composite mainComposite = new Composite(parent, SWT.NONE);
    // A single-column grid stacks the three check boxes vertically.
    mainComposite.setLayout(new GridLayout());
    mainComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    mChkDocumentList = new Button(mainComposite, SWT.CHECK);
    mChkDocumentList.setText(Messages.getString("UIConfigurationWizardPage.DOCUMENTLIST_LABEL"));
    mChkDocumentList.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        checkValues();
      }
    });
    mChkEditor = new Button(mainComposite, SWT.CHECK);
    mChkEditor.setText(Messages.getString("UIConfigurationWizardPage.EDITOR_LABEL"));
    mChkEditor.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        checkValues();
      }
    });
    mChkPreview = new Button(mainComposite, SWT.CHECK);
    mChkPreview.setText(Messages.getString("UIConfigurationWizardPage.PREVIEW_LABEL"));
    mChkPreview.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        checkValues();
      }
    });
    setControl(mainComposite);
    // The page is checked once at creation, so it opens incomplete and shows an error, either
    // about the container or because no box is checked.
    checkValues();
  }

  public boolean isDocumentListSelected()
  {
    return mChkDocumentList.getSelection();
  }

  public boolean isEditorSelected()
  {
    return mChkEditor.getSelection();
  }

  public boolean isPreviewSelected()
  {
    return mChkPreview.getSelection();
  }

  private void checkValues()
  {
    IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    IResource resource = workspaceRoot.findMember(new Path(UIConfigurationWizard.CONTAINER_NAME));
    // The bitmask test accepts a project or a folder and rejects files, the workspace root and a
    // missing path.
    if (resource == null || (resource.getType() & (IResource.PROJECT | IResource.FOLDER)) == 0)
    {
      updateStatus(Messages.format("UIConfigurationWizardPage.ERROR_CONTAINER_MUST_EXIST", UIConfigurationWizard.CONTAINER_NAME));
      return;
    }

    // A closed project exists but is not accessible, and it is reported as read-only.
    if (!resource.isAccessible())
    {
      updateStatus(Messages.getString("UIConfigurationWizardPage.ERROR_PROJECT_READONLY"));
      return;
    }

    // Projects and folders are both IContainer, so the cast follows from the type test above.
    IContainer container = (IContainer)resource;

    // An existing file is reported before an empty selection. Only the first clash, in the order
    // document list, editor, preview, is shown. Finishing is blocked while any checked file
    // exists, even though the wizard's createNewFile could overwrite it.
    if (mChkDocumentList.getSelection())
    {
      String fileName = UIConfigurationWizard.DOCUMENTLIST_CONFIGURATION_NAME;
      final IFile file = container.getFile(new Path(fileName));
      if (file.exists())
      {
        updateStatus(Messages.format("UIConfigurationWizardPage.ERROR_FILE_EXISTS", file.getFullPath().toOSString()));
        return;
      }
    }
    if (mChkEditor.getSelection())
    {
      String fileName = UIConfigurationWizard.EDITOR_CONFIGURATION_NAME;
      final IFile file = container.getFile(new Path(fileName));
      if (file.exists())
      {
        updateStatus(Messages.format("UIConfigurationWizardPage.ERROR_FILE_EXISTS", file.getFullPath().toOSString()));
        return;
      }
    }
    if (mChkPreview.getSelection())
    {
      String fileName = UIConfigurationWizard.PREVIEW_CONFIGURATION_NAME;
      final IFile file = container.getFile(new Path(fileName));
      if (file.exists())
      {
        updateStatus(Messages.format("UIConfigurationWizardPage.ERROR_FILE_EXISTS", file.getFullPath().toOSString()));
        return;
      }
    }
    // This is reached only when no checked file clashes, including when no box is checked at all.
    if (!mChkDocumentList.getSelection() && !mChkEditor.getSelection() && !mChkPreview.getSelection())
    {
      updateStatus(Messages.getString("UIConfigurationWizardPage.ERROR_NO_SELECTION"));
      return;
    }
    updateStatus(null);
  }

  /**
   * A null message means no error, so updateStatus(null) clears the error and enables Finish. Any
   * text disables Finish.
   */
  private void updateStatus(String message)
  {
    setErrorMessage(message);
    setPageComplete(message == null);
  }
}
