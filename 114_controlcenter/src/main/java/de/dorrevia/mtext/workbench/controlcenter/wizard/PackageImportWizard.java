/*
 * An import wizard with a single page that chooses a package file, a target container path and an
 * overwrite flag. performFinish reads these values, wraps PackageImport in a runnable, and
 * schedules it as a background user Job. It returns true at once, so the wizard closes before the
 * import runs. init must run before addPages because init creates mainPage.
 */
package de.dorrevia.mtext.workbench.controlcenter.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.activation.PackageImport;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class PackageImportWizard extends Wizard implements IImportWizard
{
	PackageImportWizardPage mainPage;

	@Override
	public boolean performFinish()
	{
		// All page values are read here, on the calling thread, and captured as finals for the
		// job.
		final File inputFile = mainPage.getSelectedFile();
		final IPath container = mainPage.getContainerFullPath();
		final boolean overwrite = mainPage.isOverwriteExisting();

		final IRunnableWithProgress importRunnable = new IRunnableWithProgress()
		{
			// Each runnable gets its own PackageImport instance.
			PackageImport modelImport = new PackageImport();

			public void run(IProgressMonitor monitor)
			{
				modelImport.runImport(inputFile, container, overwrite, monitor);
			}
		};

		// The job name is the formatted message with the input file's absolute path.
		Job job = new Job(Messages.format("PackageImportWizard.IMPORTING",
				new String[] {inputFile.getAbsolutePath() }))
		{
			@Override
			protected IStatus run(IProgressMonitor monitor)
			{
				try
				{
					importRunnable.run(monitor);
					return Status.OK_STATUS;
				}
				catch (InvocationTargetException e)
				{
					String message = Messages.format("PackageImportWizard.IMPORTING",
							new String[] {inputFile.getAbsolutePath() });
					CommonPlugin.logError(PackageImportWizard.class, message, e);
					return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.controlcenter",
							message, e);
				}
				catch (InterruptedException e)
				{
					String message = Messages.format("PackageImportWizard.IMPORTING",
							new String[] {inputFile.getAbsolutePath() });
					CommonPlugin.logError(PackageImportWizard.class, message, e);
					return new Status(IStatus.ERROR, "de.dorrevia.mtext.workbench.controlcenter",
							message, e);
				}
			}
		};
		// Marks the job as user-initiated.
		job.setUser(true);
		job.schedule();

		// Returns true without waiting, so the outcome of the import does not affect closing the
		// wizard.
		return true;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		setWindowTitle(Messages.getString("PackageImportWizard.IMPORT_WIZARD"));
		setNeedsProgressMonitor(true);

		// The page receives the workbench selection; addPages adds this instance.
		mainPage = new PackageImportWizardPage(
				Messages.getString("PackageImportWizard.IMPORT_RESOURCES"), selection);
	}

	@Override
	public void addPages()
	{
		// mainPage is null here unless init has already run.
		super.addPages();
		addPage(mainPage);
	}
}
