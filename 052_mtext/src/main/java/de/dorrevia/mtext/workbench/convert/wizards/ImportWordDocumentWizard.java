/*
 * Word-document import wizard with one page: the constructor binds a dialog-settings section, init
 * narrows the selection and sets title, image and progress support, addPages builds the page from
 * that selection, and finishing is left to the page, so init must run before addPages.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import de.dorrevia.mtext.workbench.convert.Messages;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class ImportWordDocumentWizard extends Wizard implements IImportWizard
{
  private IStructuredSelection mSelection;
  private ImportWordDocumentWizardPage mMainPage;

  public ImportWordDocumentWizard()
  {
    IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
    // The section is created only when missing, so settings saved by earlier runs are reused.
    IDialogSettings section = workbenchSettings.getSection("de.dorrevia.mtext.workbench.convert.ImportWordDocumentWizard");
    if (section == null)
      section = workbenchSettings.addNewSection("de.dorrevia.mtext.workbench.convert.ImportWordDocumentWizard");

    setDialogSettings(section);
  }

  public void init(IWorkbench workbench, IStructuredSelection selection)
  {
    mSelection = selection;
    // The resource-based selection is used only when resources are found; otherwise the caller's
    // selection is kept unchanged.
    List selectedResources = IDE.computeSelectedResources(selection);
    if (!selectedResources.isEmpty())
      mSelection = new StructuredSelection(selectedResources);

    setWindowTitle(Messages.getString("ImportWordDocumentWizard.Title"));
    setDefaultPageImageDescriptor(Messages.getImageDescriptor("icons/importWordWizard.png"));
    setNeedsProgressMonitor(true);
  }

  public void addPages()
  {
    super.addPages();
    mMainPage = new ImportWordDocumentWizardPage(mSelection);
    addPage(mMainPage);
  }

  public boolean performFinish()
  {
    // The page's result decides whether the wizard closes.
    return mMainPage.finish();
  }
}
