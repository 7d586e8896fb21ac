package de.dorrevia.mtext.workbench.common.navigator.action;

import de.dorrevia.mtext.workbench.common.refactoring.ProjectRenameArguments;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.IResourceChangeDescriptionFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.ChangeDescriptor;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringChangeDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.ParticipantManager;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameRefactoring;
import org.eclipse.ltk.core.refactoring.participants.ResourceChangeChecker;
import org.eclipse.ltk.core.refactoring.participants.SharableParticipants;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceChange;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.eclipse.ltk.internal.core.refactoring.resource.RenameResourceProcessor;
import org.eclipse.ltk.internal.core.refactoring.resource.ResourceModifications;
import org.eclipse.ltk.internal.core.refactoring.resource.ResourceProcessors;
import org.eclipse.ltk.ui.refactoring.RefactoringUI;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ProjectLocationSelectionDialog;
import org.eclipse.ui.ide.undo.CopyProjectOperation;
import org.eclipse.ui.ide.undo.WorkspaceUndoUtil;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.ui.internal.navigator.resources.plugin.WorkbenchNavigatorMessages;
import org.eclipse.ui.internal.navigator.resources.plugin.WorkbenchNavigatorPlugin;
import org.eclipse.ui.internal.progress.ProgressMonitorJobsDialog;

/**
 * This class copies a project. 
 */
public class RefactoringCopyProjectOperation {

	/**
	 * The shell to parent any error dialogs on, or <code>null</code>
	 * if none.
	 */
	private Shell parentShell;

	/**
	 * A status object describing the outcome of the rename refactoring.
	 */
	private RefactoringStatus refactoringStatus;

	/**
	 * Error status set by the refactoring runnables, or <code>null</code>.
	 */
	private IStatus returnStatus;

	/**
	 * Collector for the list of errors.
	 */
	private MultiStatus errorStatus;

	/**
	 * The list of model provider IDs registered to participate in the
	 * copy operation.
	 */
	private String[] modelProviderIds;

	/**
	 * Create a new instance of the receiver.
	 * 
	 * @param shell
	 *            The shell to open the dialogs on. May be <code>null</code>.
	 */
	public RefactoringCopyProjectOperation(Shell shell) {
		parentShell = shell;
	}

	/**
	 * Asks the user for the name and location of the copy, copies the project
	 * and then runs the rename refactoring on the new project.
	 */
	public void copyProject(IProject project) {
		// Cleared first so errors recorded by an earlier copy are not reported again for this one.
		errorStatus = null;

		ProjectLocationSelectionDialog dialog = new ProjectLocationSelectionDialog(
				parentShell, project);

		dialog.setTitle(IDEWorkbenchMessages.CopyProjectOperation_copyProject);
		// Cancelling the dialog ends the operation before anything is copied.
		if (dialog.open() != Window.OK) {
			return;
		}
		Object[] destinationPaths = dialog.getResult();
		if (destinationPaths == null) {
			return;
		}
		// The dialog result holds the new project name at index 0 and the location string at index
		// 1.
		String newName = (String) destinationPaths[0];
		URI newLocation = URIUtil.toURI((String) destinationPaths[1]);

		boolean completed = performProjectCopy(project, newName, newLocation);
		if (!completed) {
			return;
		}

		// The copy ran to the end but recorded CoreExceptions. They are shown together, and the
		// refactoring is skipped. The field is cleared so the next call starts empty.
		if (errorStatus != null) {
			ErrorDialog
					.openError(
							parentShell,
							IDEWorkbenchMessages.CopyProjectOperation_copyFailedTitle,
							null, errorStatus);
			errorStatus = null;
			return;
		}

		// The copy already carries the new name, so the handle is looked up by that name.
		IProject newProject = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(newName);

		// The original project is passed on so the rename participants can relate the copy to its
		// source.
		IStatus renameStatus = performRenameRefactoring(newProject, newName, project);
		if (renameStatus != null && renameStatus.matches(IStatus.ERROR)) {
			ErrorDialog.openError(parentShell,
					IDEWorkbenchMessages.CopyProjectOperation_copyFailedTitle,
					null, renameStatus);
		}
	}

	/**
	 * Performs the rename refactoring on the copied resource, without
	 * performing the rename change of the resource itself.
	 * 
	 * @param resource
	 *            The <code>IResource</code> being renamed.
	 * @param newName
	 *            The new name of the resource.
	 * @param originalProject
	 *            The project the copy was made from.
	 * @return Any error status generated by the call, or
	 *         <code>Status.OK_STATUS</code>. Will return
	 *         <code>null</code> if no rename refactoring contribution
	 *         is available.
	 */
	private IStatus performRenameRefactoring(final IResource resource,
			final String newName, final IProject originalProject) {
		RefactoringContribution contribution = RefactoringCore
				.getRefactoringContribution("org.eclipse.ltk.core.refactoring.rename.resource");
		if (contribution == null) {
			return null;
		}

		RenameResourceDescriptor descriptor = (RenameResourceDescriptor) contribution
				.createDescriptor();

		if (descriptor == null) {
			// No descriptor could be created; return a cancel status.
			return Status.CANCEL_STATUS;
		}

		// A project is described with a null project name; any other resource gives the name of
		// its enclosing project.
		String prjName = ((resource instanceof IProject) ? null : resource
				.getProject().getName());
		descriptor.setProject(prjName);

		descriptor.setNewName(newName);
		descriptor.setResourcePath(resource.getFullPath());

		// Processor that passes the original project to the rename participants.
		final RenameResourceProcessor myProcessor = new RenameResourceProcessor(
				resource) {
			// Set in checkFinalConditions and read in loadParticipants. RenameRefactoring checks
			// the processor's final conditions before it loads participants, so the arguments
			// exist by then.
			private RenameArguments fRenameArguments;

			public RefactoringStatus checkFinalConditions(IProgressMonitor pm,
					CheckConditionsContext context) throws CoreException {
				pm.beginTask("", 1); //$NON-NLS-1$
				try {
					// ProjectRenameArguments also carries the original project for the
					// participants.
					fRenameArguments = new ProjectRenameArguments(newName,
							isUpdateReferences(), originalProject);
					ResourceChangeChecker checker = context
							.getChecker(ResourceChangeChecker.class);
					IResourceChangeDescriptionFactory deltaFactory = checker
							.getDeltaFactory();
					// Registers the rename as a move in the checker's resource delta, so the
					// changes can be validated against it.
					ResourceModifications.buildMoveDelta(deltaFactory,
							getResource(), fRenameArguments);
					// This override reports no problems of its own; any entries come from the
					// participants.
					return new RefactoringStatus();
				} finally {
					pm.done();
				}
			}

			@Override
			public RefactoringParticipant[] loadParticipants(
					RefactoringStatus status, SharableParticipants shared)
					throws CoreException {
				String[] affectedNatures = ResourceProcessors
						.computeAffectedNatures(getResource());
				return ParticipantManager.loadRenameParticipants(status, this,
						getResource(), fRenameArguments,
						/* participants */null, affectedNatures, shared);
			}

		};
		final RenameRefactoring renameRefactoring = new RenameRefactoring(
				myProcessor);

		returnStatus = null;
		IRunnableWithProgress checkOp = new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor) {
				try {
					refactoringStatus = renameRefactoring
							.checkAllConditions(monitor);
				} catch (CoreException ex) {
					returnStatus = WorkbenchNavigatorPlugin.createErrorStatus(
							IStatus.OK, ex.getLocalizedMessage(), ex);
				}
			}
		};

		try {
			// Runs in the UI thread (fork false) and cannot be cancelled.
			PlatformUI.getWorkbench().getProgressService()
					.run(false, false, checkOp);
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		} catch (InvocationTargetException e) {
			return WorkbenchNavigatorPlugin.createErrorStatus(IStatus.OK,
					e.getLocalizedMessage(), e);
		}

		if (returnStatus != null) {
			return returnStatus;
		}

		// The status dialog appears only when there are entries. Any answer other than OK stops
		// the operation before any change is made.
		if (refactoringStatus.hasEntries()) {
			Dialog dialog = RefactoringUI.createLightWeightStatusDialog(
					refactoringStatus, Display.getCurrent().getActiveShell(),
					WorkbenchNavigatorMessages.MoveResourceAction_title);
			int result = dialog.open();
			if (result != IDialogConstants.OK_ID) {
				return Status.CANCEL_STATUS;
			}
		}

		returnStatus = null;
		// Errors are kept in a field because run cannot return a status.
		IRunnableWithProgress refactorOp = new IRunnableWithProgress() {
			public void run(final IProgressMonitor monitor) {
				// Launch the refactoring in the current thread.
				try {
					// Perform every child change except the rename of the
					// copied resource itself.
					Change change = renameRefactoring.createChange(monitor);
					// Only the children of a CompositeChange are performed. Any other change
					// returned by createChange is not performed at all.
					if (change instanceof CompositeChange) {
						CompositeChange comp = (CompositeChange) change;
						Change[] children = comp.getChildren();
						for (Change child : children) {
							if (!(child instanceof RenameResourceChange)) {
								child.perform(monitor);
								continue;
							}
							RenameResourceChange rrch = (RenameResourceChange) child;
							ChangeDescriptor desc = rrch.getDescriptor();
							if (!(desc instanceof RefactoringChangeDescriptor)) {
								child.perform(monitor);
								continue;
							}
							RefactoringChangeDescriptor rcdesc = (RefactoringChangeDescriptor) desc;
							RefactoringDescriptor refactoringDescriptor = rcdesc
									.getRefactoringDescriptor();
							if (!(refactoringDescriptor instanceof RenameResourceDescriptor)) {
								child.perform(monitor);
								continue;
							}
							RenameResourceDescriptor renDesc = (RenameResourceDescriptor) refactoringDescriptor;
							IPath resourcePath = renDesc.getResourcePath();
							// The one child left out is the rename of the copied resource itself,
							// since the copy already has the new name. Renames of other paths, and
							// renames without a matching descriptor, still run.
							if (!resourcePath.equals(resource.getFullPath())) {
								child.perform(monitor);
								continue;
							}
						}
					}
				} catch (CoreException ex) {
					returnStatus = WorkbenchNavigatorPlugin.createErrorStatus(
							IStatus.OK, ex.getLocalizedMessage(), ex);
				}
			}
		};

		try {
			PlatformUI.getWorkbench().getProgressService()
					.run(false, false, refactorOp);
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		} catch (InvocationTargetException e) {
			return WorkbenchNavigatorPlugin.createErrorStatus(IStatus.OK,
					e.getLocalizedMessage(), e);
		}

		// A CoreException caught inside refactorOp is reported here rather than by the progress
		// service.
		if (returnStatus != null) {
			return returnStatus;
		}

		return Status.OK_STATUS;
	}

	/**
	 * Copies the project to the given name and location.
	 * 
	 * @param project
	 *            The project to copy.
	 * @param projectName
	 *            The name of the project copy.
	 * @param newLocation
	 *            The location of the project copy.
	 * @return <code>false</code> if the copy was cancelled or failed with an
	 *         internal error, <code>true</code> otherwise.
	 */
	private boolean performProjectCopy(final IProject project,
			final String projectName, final URI newLocation) {
		IRunnableWithProgress op = new IRunnableWithProgress() {

			public void run(IProgressMonitor monitor)
					throws InvocationTargetException {

				CopyProjectOperation copyOp = new CopyProjectOperation(project,
						projectName, newLocation,
						IDEWorkbenchMessages.CopyProjectOperation_copyProject);

				// The model provider ids may be null when none were set.
				copyOp.setModelProviderIds(getModelProviderIds());

				try {
					PlatformUI
							.getWorkbench()
							.getOperationSupport()
							.getOperationHistory()
							.execute(
									copyOp,
									monitor,
									WorkspaceUndoUtil
											.getUIInfoAdapter(parentShell));
				} catch (ExecutionException e) {
					// A CoreException cause is only recorded, and copyProject reports it after the
					// dialog closes. Any other cause aborts the copy as an internal error.
					if (e.getCause() instanceof CoreException) {
						recordError((CoreException) e.getCause());
					} else {
						throw new InvocationTargetException(e);
					}
				}
			}
		};

		try {
			// Runs forked and cancellable. Cancelling gives InterruptedException, which returns
			// false without a message.
			new ProgressMonitorJobsDialog(parentShell).run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			final String message = e.getTargetException().getMessage();
			// The message is opened synchronously so the method returns only after the user has
			// seen it.
			(parentShell != null ? parentShell.getDisplay() : Display.getDefault()).syncExec(new Runnable() {
				public void run() {
					MessageDialog.openError(parentShell,
							IDEWorkbenchMessages.CopyProjectOperation_copyFailedTitle,
							NLS.bind(
									IDEWorkbenchMessages.CopyProjectOperation_internalError,
									message));
				}
			});
			return false;
		}
		return true;
	}

	/**
	 * Record the particular error.
	 * 
	 * @param error
	 *            <code>CoreException</code> error message
	 */
	private void recordError(CoreException error) {
		if (errorStatus == null) {
			// Created on the first error with that error as its exception. Later errors are only
			// merged in, and merging raises the severity to the worst one seen.
			errorStatus = new MultiStatus("org.eclipse.ui", 4,
					IDEWorkbenchMessages.CopyProjectOperation_copyFailedMessage,
					error);
		}
		errorStatus.merge(error.getStatus());
	}

	/**
	 * Returns the model provider ids for the receiver or <code>null</code> if
	 * none.
	 * 
	 * @return the model provider ids for the receiver or <code>null</code> if
	 *         none.
	 */
	public String[] getModelProviderIds() {
		return modelProviderIds;
	}

	/**
	 * Set the model provider ids that apply to the copy.
	 * 
	 * @param modelProviderIds
	 *            The modelProviderIds to set.
	 */
	public void setModelProviderIds(String[] modelProviderIds) {
		this.modelProviderIds = modelProviderIds;
	}
}
