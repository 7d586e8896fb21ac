/*
 * Collects an import file, a target workspace container and an overwrite flag on one page, then
 * passes them to VariableImport when Finish is pressed. The workbench must call init before
 * addPages, because init creates the page that addPages registers. The import runs through the
 * wizard container's progress runner, so its progress monitor and Cancel button apply to it.
 */
package de.dorrevia.mtext.workbench.datadictionary.wizard;

import de.dorrevia.mtext.workbench.datadictionary.api.VariableImport;
import de.dorrevia.mtext.workbench.datadictionary.classic.Messages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

@SuppressWarnings("restriction")
public class ImportWizard extends Wizard implements IImportWizard
{
	ImportWizardPage mainPage;
	
	public ImportWizard()
	{
		super();
	}

	/**
	 * @name performFinish
	 * @see org.eclipse.jface.wizard.IWizard#performFinish()
	 */
	@Override
	public boolean performFinish()
	{
		IRunnableWithProgress importRunnable = new IRunnableWithProgress()
		{
			VariableImport varImport = new VariableImport();
			
			public void run(IProgressMonitor monitor)
			{
				varImport.runImport(mainPage.getSelectedFile(), mainPage.getContainerFullPath(), mainPage.isOverwriteExisting(), monitor);
			}
		};
		try
		{
			// fork=false runs the import in the UI thread, which lets it read the page's widgets
			// directly; cancelable=true enables the monitor's Cancel button.
			getContainer().run(false, true, importRunnable);
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			// Shows the exception thrown inside runImport, not the InvocationTargetException that
			// wraps it.
			MessageDialog.openError(getShell(), getWindowTitle(), String.valueOf(e.getTargetException()));
			return false;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// The wizard closes with true when the import finished or was cancelled; a failed import
		// is reported and keeps the wizard open.
		return true;
	}

	/**
	 * @name init
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		setWindowTitle(Messages.getString("ImportWizard.VARIABLE_IMPORT_WIZARD_TITLE"));
		setNeedsProgressMonitor(true);
		// The page is built here rather than in the constructor because it needs the workbench
		// selection, which it uses to preselect the target container.
		mainPage = new ImportWizardPage(Messages.getString("ImportWizard.IMPORT_PAGE_TITLE"), selection);
	}

	@Override
	public void addPages()
	{
		super.addPages();
		addPage(mainPage);
	}
}
