/*
 * Main page for the model editing templates wizard. It suggests "model-editing-templates.met" with
 * the extension "met". It swaps in its own file name composite, whose validation accepts a
 * container only if it is missing or is a project. Status messages from the composite are
 * forwarded to this page's updateStatus.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page of {@link TonicModelEditingTemplatesWizard}. 
 */
public class TonicModelEditingTemplatesWizardPage extends SimpleNewFileWizardMainPage 
{
  /**
   * Creates a new instance. 
   * 
   * @param workbenchSelection the current workbench selection when the wizard was opened.
   */
  public TonicModelEditingTemplatesWizardPage(IStructuredSelection workbenchSelection)
  {
    super(workbenchSelection);
    setTitle(Messages.getString("TonicModelEditingTemplatesWizard.Title"));
    setDescription(Messages.getString("TonicModelEditingTemplatesWizard.Description"));
  }

  /**
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage#getDefaultFileName()
   */
  @Override
  protected String getDefaultFileName()
  {
    return "model-editing-templates.met";
  }

  /**
   * @see de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage#getExtension()
   */
  @Override
  protected String getExtension()
  {
    return "met";
  }

  /**
   * {@inheritDoc}
   * <p>
   * The implementation of this method creates a new {@link FileNameSelectionComposite} that only allows
   * to select a project as container.
   * </p>
   */
  @Override
  protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData)
  {
    // The page keeps the new composite in the inherited mFilenameEditor and also returns it.
    mFilenameEditor = new FileNameSelectionComposite(parent, SWT.NONE, getExtension(), 
                                                     getAllowedExtensions(), getDefaultPrefix(), null, false)
    {
      protected void updateStatus(String errorMessage)
      {
        // Sends the composite's messages to the outer page so they show in the wizard's status
        // area.
        TonicModelEditingTemplatesWizardPage.this.updateStatus(errorMessage);
      }
      @Override
      protected void valuesChanged()
      {
        IWorkspaceRoot workspaceRoot = ResourcesPlugin. getWorkspace().getRoot();
        // findMember returns null for a path that does not exist yet.
        IResource resource =  workspaceRoot.findMember(new Path(getContainerName()));
        // Example: "Demo" naming a project sets the PROJECT bit and gets the normal checks.
        // "Demo/sub" naming a folder has only the FOLDER bit and is rejected. A missing path also
        // gets the normal checks.
        if (resource == null || (resource.getType() & IResource.PROJECT) != 0)
          super.valuesChanged();
        else
        {
          updateStatus(Messages.getString("TonicModelEditingTemplatesWizardPage.ERROR_CONTAINER_MUST_BE_PROJECT"));   
        }
      }
    };

    // Applies the layout data the caller passed in.
    mFilenameEditor.setLayoutData(layoutData);
    return mFilenameEditor;
  }
}
