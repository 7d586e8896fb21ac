/*
 * Main page of the wizard that creates the main configuration file: it proposes a default name and
 * checks that the chosen container already holds the providers configuration. It replaces the
 * parent's file name composite with an anonymous one that sends its status messages to this page
 * and adds that check to its change handler.
 */
package de.dorrevia.tools.xml.config.moms.mdo.wizards;

import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.tools.xml.config.moms.mdo.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.SimpleXMLConfigWizardPage;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MDOConfigurationWizardMainPage extends SimpleXMLConfigWizardPage
{
  public MDOConfigurationWizardMainPage(ISelection selection)
  {
    super(selection);
  }

  @Override
  protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData)
  {
    // The composite is kept in the inherited field as well as returned.
    mFilenameEditor = new FileNameSelectionComposite(parent, SWT.NONE, getExtension(), getAllowedExtensions(), getDefaultPrefix())
    {
      @Override
      protected void updateStatus(String message)
      {
        MDOConfigurationWizardMainPage.this.updateStatus(message);
      }
      
      
      @Override
      protected void valuesChanged()
      {
        // The parent's checks run first, and the providers message is reported after them.
        super.valuesChanged();
        
        // The providers configuration has to exist in the selected container
        IWorkspaceRoot workspaceRoot  = ResourcesPlugin.getWorkspace().getRoot();
        // Only an existing folder or project can hold the file: findMember returns null for a
        // missing path and the workspace root for an empty one.
        IResource      resource       = workspaceRoot.findMember(new Path(getContainerName()));
        if (!(resource instanceof IFolder || resource instanceof IProject))
          return;
        IContainer     containerPath  = (IContainer)resource;
        IFile          providersFile  = containerPath.getFile(new Path("moms.mdo.providers.conf.xml"));
        
        
        // For a folder at /demo/conf the message names /demo/conf/moms.mdo.providers.conf.xml in
        // the platform's separator form; nothing is reported when the file exists.
        if (!providersFile.exists())
          updateStatus(Messages.format("FileNameSelectionComposite.ERROR_MISSING_PROVIDERS_FILE", providersFile.getFullPath().toOSString()));
        
      }
    };

    mFilenameEditor.setLayoutData(layoutData);
    
    return mFilenameEditor;
  }


  @Override
  protected String getDefaultFileName()
  {
    return "moms.mdo.conf.xml";
  }

}
