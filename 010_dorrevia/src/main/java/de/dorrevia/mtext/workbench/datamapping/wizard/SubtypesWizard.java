/*
 * Creates the data node subtypes configuration file inside the workspace project named
 * Configuration and opens it in an editor. init looks up that project and keeps it in
 * mConfigurationProject, and performFinish refuses to finish without it. The file work runs as a
 * forked operation through the wizard container. A CoreException from saving is wrapped there so
 * that performFinish can unwrap it and show its message. The editor is opened later on the UI
 * thread.
 */
package de.dorrevia.mtext.workbench.datamapping.wizard;

import de.dorrevia.mtext.format.datamapping.DataNodeSubtypes;
import de.dorrevia.mtext.format.datamapping.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.DataModelLoader;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard that creates the data node subtypes configuration file, if missing, and opens it in an editor.
 * 
 */
public class SubtypesWizard extends Wizard implements INewWizard {
	/**
	 * Set by init only when a workspace member named Configuration exists and is a project;
	 * otherwise it stays null and performFinish reports an error.
	 */
	private IProject mConfigurationProject;

	/**
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 *      org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle(Messages.getString("DataNodeSubtypesWizard.WINDOW_TITLE"));

		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		// The path is resolved against the workspace root, so only a top-level resource named
		// Configuration can match.
		IResource resource = workspaceRoot.findMember(new Path("Configuration"));
		if (resource != null && resource.exists() && resource instanceof IProject)
			mConfigurationProject = (IProject) resource;
	}

	public boolean performFinish() {
		if (mConfigurationProject == null) {
			CommonPlugin.errorMessage(this.getClass(), getShell(), Messages.getString("Common.ERROR_MESSAGE_TITLE"),
					Messages.getString("DataNodeSubtypesWizard.NO_CONFIGURATION_PROJECT"));
			// Returning false keeps the wizard open after the error dialog.
			return false;
		}
		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					IFile file = mConfigurationProject.getFile("data-node-subtypes.conf.xml");
					// An existing file is left as it is and only opened; only a missing file is
					// written with a fresh DataNodeSubtypes.
					if (!file.exists()) {
						DataNodeSubtypes dataNodeSubtypes = new DataNodeSubtypes(CommonPlugin
								.getWorkbenchResourceProvider(), false, null, false);
						DataModelLoader.saveDataNodeSubtypes(dataNodeSubtypes, file, monitor);
					}

					// open the file in a new editor
					getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							// Runs on the UI thread through asyncExec because the surrounding
							// operation runs in a forked thread. A failure here is only logged and
							// does not change the finish result.
							IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
							try {
								IDE.openEditor(page, file, true);
							} catch (PartInitException e) {
								CommonPlugin.logError(getClass(), "Failed to open editor.", e);
							}
						}
					});
				} catch (CoreException e) {
					// Wrapping lets the exception leave IRunnableWithProgress.run; performFinish
					// unwraps it and shows its message.
					throw new InvocationTargetException(e);
				} finally {
					// Runs on success and on failure, so the monitor is closed in both cases.
					monitor.done();
				}
			}
		};

		try {
			// The first argument forks op into a separate thread, and the second makes the
			// operation non-cancelable.
			getContainer().run(true, false, op);
			return true;
		} catch (InterruptedException interruptedException) {
			// Treated as an unsuccessful finish, so the wizard stays open.
			return false;
		} catch (InvocationTargetException invocationTargetException) {
			// This is the exception raised inside op, such as the CoreException from saving the
			// file.
			Throwable realException = invocationTargetException.getTargetException();
			CommonPlugin.errorMessage(this.getClass(), getShell(), Messages.getString("Common.ERROR_MESSAGE_TITLE"),
					realException.getMessage());
			return false;
		}
	}

	@Override
	public void addPages() {
		addPage(new SubtypesWizardPage());
	}
}
