/*
 * Provides the navigator's copy, paste and delete actions, both in the context menu and as global
 * handlers for the workbench commands. Before the actions are shown or bound, each is handed the
 * current selection from the action context, and that selection decides whether it is enabled.
 * Copy and paste share one SWT clipboard owned by this group: copy writes the selected resources
 * into it, and paste reads them back. Paste then copies projects, runs the copy refactoring on
 * files and folders, or imports file system paths. After writing, copy refreshes paste's
 * enablement, because paste's state depends on what the clipboard holds.
 */
package de.dorrevia.mtext.workbench.common.navigator.action;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.refactoring.CopyResourcesProcessor;
import de.dorrevia.mtext.workbench.common.refactoring.CopyResourcesRefactoring;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ltk.core.refactoring.CheckConditionsOperation;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.actions.CopyFilesAndFoldersOperation;
import org.eclipse.ui.actions.DeleteResourceAction;
import org.eclipse.ui.actions.SelectionListenerAction;
import org.eclipse.ui.navigator.ICommonMenuConstants;
import org.eclipse.ui.part.ResourceTransfer;

/**
 * The copy, paste and delete actions of the navigator. Pasted projects are copied with
 * {@link RefactoringCopyProjectOperation}, pasted files and folders with the copy refactoring
 * ({@link CopyResourcesRefactoring}), so that the participants update translations, associated
 * resources and links; files from the file system are imported into the selected folder.
 */
public class WorkbenchEditActionGroup extends ActionGroup {

	/**
	 * Parent shell for the delete action, the project copy, the file import and the paste's
	 * progress and error dialogs.
	 */
	private final Shell mShell;

	/**
	 * Created on the shell's display and released in dispose, so the group must be disposed on the
	 * UI thread.
	 */
	private final Clipboard mClipboard;

	private final CopyAction mCopyAction;

	private final PasteAction mPasteAction;

	private final DeleteResourceAction mDeleteAction;

	public WorkbenchEditActionGroup(Shell shell) {
		mShell = shell;
		mClipboard = new Clipboard(shell.getDisplay());
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();

		mCopyAction = new CopyAction();
		mCopyAction.setActionDefinitionId(ActionFactory.COPY.getCommandId());
		mCopyAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));

		mPasteAction = new PasteAction();
		mPasteAction.setActionDefinitionId(ActionFactory.PASTE.getCommandId());
		mPasteAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));

		// The delete action receives the shell through a provider lambda that returns the stored
		// shell.
		mDeleteAction = new DeleteResourceAction(() -> mShell);
		mDeleteAction.setActionDefinitionId(ActionFactory.DELETE.getCommandId());
		mDeleteAction.setImageDescriptor(images.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	@Override
	public void dispose() {
		// The clipboard holds a native resource, so it is released before the base class disposes.
		mClipboard.dispose();
		super.dispose();
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		// The menu can open without a preceding updateActionBars, so enablement is recomputed here
		// from the current selection.
		IStructuredSelection selection = getSelection();
		mCopyAction.selectionChanged(selection);
		mPasteAction.selectionChanged(selection);
		mDeleteAction.selectionChanged(selection);
		menu.appendToGroup(ICommonMenuConstants.GROUP_EDIT, mCopyAction);
		menu.appendToGroup(ICommonMenuConstants.GROUP_EDIT, mPasteAction);
		menu.appendToGroup(ICommonMenuConstants.GROUP_EDIT, mDeleteAction);
	}

	@Override
	public void fillActionBars(IActionBars actionBars) {
		actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), mCopyAction);
		actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), mPasteAction);
		actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), mDeleteAction);
		updateActionBars();
	}

	@Override
	public void updateActionBars() {
		IStructuredSelection selection = getSelection();
		mCopyAction.selectionChanged(selection);
		mPasteAction.selectionChanged(selection);
		mDeleteAction.selectionChanged(selection);
	}

	private IStructuredSelection getSelection() {
		// Without a context or with a non-structured selection the actions see an empty selection,
		// which disables copy.
		ISelection selection = getContext() == null ? null : getContext().getSelection();
		return selection instanceof IStructuredSelection ? (IStructuredSelection) selection
				: StructuredSelection.EMPTY;
	}

	/**
	 * Puts the selected resources into the clipboard, as resources, as file system paths and as
	 * their names.
	 */
	private class CopyAction extends SelectionListenerAction {
		CopyAction() {
			super(Messages.getString("WorkbenchEditActionGroup.Copy")); //$NON-NLS-1$
		}

		@Override
		public void run() {
			List<? extends IResource> resources = getSelectedResources();
			// ResourceTransfer takes an IResource array, not a list.
			IResource[] resourceArray = resources.toArray(new IResource[resources.size()]);
			List<String> paths = new ArrayList<String>();
			StringBuilder names = new StringBuilder();
			for (IResource resource : resourceArray) {
				// A resource whose location cannot be determined contributes only its name, not a
				// file system path.
				if (resource.getLocation() != null) {
					paths.add(resource.getLocation().toOSString());
				}
				if (names.length() > 0) {
					names.append(System.lineSeparator());
				}
				names.append(resource.getName());
			}
			// FileTransfer is left out when no resource has a path, so no empty path array is
			// offered. For example, two local files a.txt and b.txt give three formats, with the
			// text "a.txt" and "b.txt" on separate lines.
			if (paths.isEmpty()) {
				mClipboard.setContents(new Object[] { resourceArray, names.toString() },
						new Transfer[] { ResourceTransfer.getInstance(), TextTransfer.getInstance() });
			} else {
				mClipboard.setContents(
						new Object[] { resourceArray, paths.toArray(new String[paths.size()]), names.toString() },
						new Transfer[] { ResourceTransfer.getInstance(), FileTransfer.getInstance(),
								TextTransfer.getInstance() });
			}
			// The clipboard has just changed, so paste's enablement is recomputed against the
			// current selection.
			mPasteAction.selectionChanged(getStructuredSelection());
		}

		/**
		 * Enabled for existing resources, either projects only or no projects.
		 */
		@Override
		protected boolean updateSelection(IStructuredSelection selection) {
			// A size mismatch means some selected element is not a resource, which disables copy.
			if (!super.updateSelection(selection) || selection.isEmpty()
					|| getSelectedResources().size() != selection.size()) {
				return false;
			}
			int projects = 0;
			for (IResource resource : getSelectedResources()) {
				if (!resource.exists()) {
					return false;
				}
				if (resource.getType() == IResource.PROJECT) {
					projects++;
				}
			}
			// A mixed selection such as one project and one folder gives projects == 1 and size ==
			// 2, so copy is disabled.
			return projects == 0 || projects == selection.size();
		}
	}

	/**
	 * Pastes the resources or files of the clipboard into the selected container, or into the
	 * parent of the selected file.
	 */
	private class PasteAction extends SelectionListenerAction {
		PasteAction() {
			super(Messages.getString("WorkbenchEditActionGroup.Paste")); //$NON-NLS-1$
		}

		@Override
		public void run() {
			// Workspace resources take precedence over file paths; when present, FileTransfer
			// content is never read.
			IResource[] resources = (IResource[]) mClipboard.getContents(ResourceTransfer.getInstance());
			if (resources != null && resources.length > 0) {
				// Only the first element is checked, because copy puts either projects only or no
				// projects into the clipboard.
				if (resources[0].getType() == IResource.PROJECT) {
					RefactoringCopyProjectOperation operation = new RefactoringCopyProjectOperation(mShell);
					for (IResource project : resources) {
						operation.copyProject((IProject) project);
					}
				}
				else {
					IContainer target = getTarget();
					if (target != null) {
						copyResources(resources, target);
					}
				}
				// Returning here keeps resource content from also being imported as files.
				return;
			}
			// File paths come from other applications, or from a copy in which ResourceTransfer
			// was missing.
			String[] files = (String[]) mClipboard.getContents(FileTransfer.getInstance());
			IContainer target = getTarget();
			if (files != null && target != null) {
				new CopyFilesAndFoldersOperation(mShell).copyFiles(files, target);
			}
		}

		private void copyResources(IResource[] resources, IContainer target) {
			CopyResourcesProcessor processor = new CopyResourcesProcessor(resources);
			processor.setDestination(target);
			final PerformRefactoringOperation operation = new PerformRefactoringOperation(
					new CopyResourcesRefactoring(processor), CheckConditionsOperation.ALL_CONDITIONS);
			String title = Messages.getString("WorkbenchEditActionGroup.Paste"); //$NON-NLS-1$
			// The lambda may only throw InvocationTargetException, so CoreException is wrapped.
			// Running the operation inside the workspace batches its resource changes.
			boolean done = CommonPlugin.busyCursorWhile(mShell, title, monitor -> {
				try {
					ResourcesPlugin.getWorkspace().run(operation, monitor);
				}
				catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			// The condition status is null if the conditions were never checked. A fatal error is
			// shown only when busyCursorWhile reports that the run completed.
			RefactoringStatus status = operation.getConditionStatus();
			if (done && status != null && status.hasFatalError()) {
				ErrorDialog.openError(mShell, title, null,
						status.getEntryWithHighestSeverity().toStatus());
			}
		}

		/**
		 * The selected folder or project, or the parent of the selected file; null unless exactly
		 * one resource is selected.
		 */
		private IContainer getTarget() {
			List<? extends IResource> selected = getSelectedResources();
			if (selected.size() != 1) {
				return null;
			}
			IResource resource = selected.get(0);
			// A selected file /p/f/a.txt yields the folder /p/f as the target.
			return resource instanceof IContainer ? (IContainer) resource : resource.getParent();
		}

		/**
		 * Enabled when the clipboard holds resources or files and a target is selected; projects
		 * can be pasted with any selection.
		 */
		@Override
		protected boolean updateSelection(IStructuredSelection selection) {
			if (!super.updateSelection(selection)) {
				return false;
			}
			IResource[] resources = (IResource[]) mClipboard.getContents(ResourceTransfer.getInstance());
			if (resources != null && resources.length > 0) {
				// Projects are copied as projects and need no target, so any selection enables
				// paste for them.
				return resources[0].getType() == IResource.PROJECT || getTarget() != null;
			}
			// Imported files always need exactly one selected resource to determine the target
			// container.
			return mClipboard.getContents(FileTransfer.getInstance()) != null && getTarget() != null;
		}
	}
}
