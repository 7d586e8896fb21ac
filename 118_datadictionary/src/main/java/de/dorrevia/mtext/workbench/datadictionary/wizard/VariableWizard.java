/*
 * Creates a variable file from a template document held by NewXMLFileWizardHelper, which the
 * single page edits before finish. init keeps the workbench selection for the page, and addPages
 * builds the page. performFinish takes the container and file names from the page, then runs the
 * creation in a forked, non-cancelable operation. Creation writes the helper's content stream into
 * a new file in the container and schedules the editor to open on the UI thread. Failures come
 * back to performFinish and are shown in an error dialog that keeps the wizard open.
 */
package de.dorrevia.mtext.workbench.datadictionary.wizard;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.datadictionary.classic.DataDictionaryClassic;
import de.dorrevia.mtext.workbench.datadictionary.classic.Messages;
import de.dorrevia.tools.xml.config.ui.wizards.NewXMLFileWizardHelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard for a new variable file (.var). The page edits the name, description, type and dialog
 * field of the variable template in place; finishing writes the template into the chosen container
 * and opens it.
 */
public class VariableWizard extends Wizard implements INewWizard
{
	/** Id of the variable file template (documentTemplates extension). */
	public static final String TEMPLATE_ID = "variable_file_template"; //$NON-NLS-1$

	private VariableWizardPage mPage;

	private ISelection mSelection;

	private final NewXMLFileWizardHelper mHelper;

	public VariableWizard()
	{
		super();
		// The helper is built once per wizard, so the page and the finish step work on the same
		// template document.
		mHelper = new NewXMLFileWizardHelper(TEMPLATE_ID);
		// Without this the container has no progress monitor for the run in performFinish.
		setNeedsProgressMonitor(true);
	}

	/**
	 * The helper holding the template document that the page's node editors edit.
	 */
	public NewXMLFileWizardHelper getHelper()
	{
		return mHelper;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		// Stored for addPages, which needs it when the page is built; init runs first.
		mSelection = selection;
		setWindowTitle(Messages.getString("VariableWizard.WINDOW_TITLE"));
	}

	@Override
	public void addPages()
	{
		mPage = new VariableWizardPage(mSelection);
		addPage(mPage);
	}

	@Override
	public boolean performFinish()
	{
		// Page values are read here on the UI thread, because the operation below runs in another
		// thread where widgets may not be touched.
		final String containerName = mPage.getContainerName();
		final String fileName = mPage.getFileName();
		IRunnableWithProgress op = new IRunnableWithProgress()
		{
			public void run(IProgressMonitor monitor) throws InvocationTargetException
			{
				try
				{
					doFinish(containerName, fileName, monitor);
				}
				catch (CoreException e)
				{
					// run may only throw InvocationTargetException, so the CoreException travels
					// wrapped and is unwrapped below for its message.
					throw new InvocationTargetException(e);
				}
				finally
				{
					monitor.done();
				}
			}
		};
		try
		{
			// Forked into a separate thread and not cancelable.
			getContainer().run(true, false, op);
		}
		catch (InterruptedException e)
		{
			// Returning false keeps the wizard open.
			return false;
		}
		catch (InvocationTargetException e)
		{
			// Shows the message of the wrapped exception, for example the container-not-found
			// text.
			CommonPlugin.errorMessage(getClass(), getShell(), Messages.getString("VariableWizard.ERROR_TITLE"),
				e.getTargetException().getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Writes the edited template to the new file and opens the editor on it.
	 */
	private void doFinish(String containerName, String fileName, IProgressMonitor monitor) throws CoreException
	{
		// Two units: one for writing the file, one for scheduling the editor.
		monitor.beginTask(Messages.format("VariableWizard.PROGRESS_CREATING", fileName), 2);
		IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(containerName));
		// findMember returns null for a missing path, which the instanceof test also rejects.
		if (!(resource instanceof IContainer) || !resource.exists())
		{
			throw new CoreException(new Status(IStatus.ERROR, DataDictionaryClassic.PLUGIN_ID,
				Messages.format("VariableWizard.ERROR_CONTAINER_NOT_FOUND", containerName)));
		}
		// The file name is taken as a path relative to the container.
		final IFile file = ((IContainer)resource).getFile(new Path(fileName));
		// The stream is closed on every path, and an IOException from creating or closing it
		// becomes a CoreException.
		try (InputStream stream = mHelper.createContentStream())
		{
			// create fails with a CoreException if the file already exists.
			file.create(stream, true, monitor);
		}
		catch (IOException e)
		{
			throw new CoreException(new Status(IStatus.ERROR, DataDictionaryClassic.PLUGIN_ID, e.getLocalizedMessage(), e));
		}
		monitor.worked(1);
		// Opening an editor needs the UI thread. asyncExec only queues the work, so doFinish
		// returns without waiting for the editor.
		getShell().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				try
				{
					IDE.openEditor(page, file, true);
				}
				catch (PartInitException e)
				{
					// An editor that fails to open is only logged; the file stays created and the
					// wizard still finishes.
					DataDictionaryClassic.logError(VariableWizard.class, e.getMessage(), e);
				}
			}
		});
		monitor.worked(1);
	}
}
