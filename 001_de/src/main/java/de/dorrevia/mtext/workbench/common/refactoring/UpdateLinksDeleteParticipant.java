/*
 * Finds files whose links point into a resource being deleted, warns about them, and after the
 * delete schedules a rebuild of the files that survive. checkConditions does the search: for each
 * target-file item from the helper, createFileChange collects text changes into mChanges. It then
 * gathers every resource under the deleted element into mDeleted and drops changed files found
 * there. createChange returns a RebuildChange, an inner class that reads mChanges and mDeleted, so
 * checkConditions must run before that change is named or performed. Performing it schedules a
 * RecompileAffectedFilesJob, which clears cached models and compiles a delta built from the
 * surviving files.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.nature.MTextModelManager;
import de.dorrevia.mtext.workbench.common.nature.MTextProjectBuilder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.internal.resources.mapping.ResourceChangeDescriptionFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.DeleteParticipant;

public class UpdateLinksDeleteParticipant extends DeleteParticipant {
	private IResource mElementResource;
	private IPath mElementResourceFullPath;
	private UpdateLinksParticipantHelper mHelper;
	/**
	 * True when the deleted element is a project; it selects the path rebuild in createFileChange
	 * and the search root.
	 */
	private boolean mProjectCopyPaste;
	/**
	 * Reset to null by initialize and filled by checkConditions; keyed by file, so each file holds
	 * at most one text change.
	 */
	private Map<IFile, TextFileChange> mChanges;
	/**
	 * Filled by checkConditions with the element and everything below it.
	 */
	private Set<IResource> mDeleted; // can be a project, folder or file

	@Override
	protected boolean initialize(Object element) {
		mChanges = null;
		if (!(element instanceof IResource)) {
			return false;
		} else {
			mElementResource = (IResource) element;
			if (element instanceof IProject) {
				IProject originalProject = (IProject) element;
				mElementResourceFullPath = originalProject.getFullPath();
				mProjectCopyPaste = true;
			} else {
				mElementResourceFullPath = mElementResource.getFullPath();
				mProjectCopyPaste = false;
			}
			mHelper = new UpdateLinksParticipantHelper(this, mElementResource);
			return mHelper.isValid();
		}
	}

	public String getName() {
		return Messages.getString("UpdateLinksDeleteParticipant.Name");
	}

	/**
	 * Warn if links will be invalid
	 */
	public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
			throws OperationCanceledException {
		if (pm == null) {
			pm = new NullProgressMonitor();
		}
		try {
			// Paths are resolved as for a rename to the element's name with an X in front, for
			// example a.txt to Xa.txt.
			String newName = "X" + mElementResource.getName();
			UpdateLinksPaths.resolveRenamePaths(mElementResource, newName, mElementResourceFullPath);
			List<UpdateLinksParticipantHelper.TargetReplaceFileItems> targetReplaceFileItemsList = mHelper.getTargetReplaceFileItemsList();

			// One unit of work per target file item.
			pm.beginTask("", targetReplaceFileItemsList.size());
			mChanges = new HashMap<>();
			for (int iItems = 0, sizeItems = targetReplaceFileItemsList.size(); iItems < sizeItems; ++iItems) {
				UpdateLinksParticipantHelper.TargetReplaceFileItems targetReplaceFileItems = targetReplaceFileItemsList.get(iItems);
				createFileChange(targetReplaceFileItems, pm, mChanges);
				pm.worked(1);
			}

			mDeleted = new HashSet<>();
			// The visitor returns true, so the element itself and its whole subtree are collected.
			mElementResource.accept(r -> {
				mDeleted.add(r);
				return true;
			});

			// remove changes that will also be deleted
			IFile[] changedFiles = mChanges.keySet().toArray(new IFile[] {});
			for (IFile changedFile : changedFiles) {
				if (mDeleted.contains(changedFile)) {
					mChanges.remove(changedFile);
				}
			}

			if (mChanges.isEmpty()) {
				pm.done();
				return null;
			} else {
				RefactoringStatus status = new RefactoringStatus();
				// One warning per remaining file, naming that file and the deleted element.
				for (IFile affectedFile : mChanges.keySet()) {
					String pattern = Messages.getString("Refactoring.Warning.FileLinkWillBeInvalidAfterDeleteFile");
					String msg = MessageFormat.format(pattern, affectedFile.getFullPath().toString(),
							mElementResource.getFullPath().toString());
					status.addWarning(msg);
				}
				// Each change's own validation result is merged, so problems reported by
				// TextFileChange.isValid join the warnings.
				for (TextFileChange textFileChange : mChanges.values()) {
					textFileChange.initializeValidationData(new NullProgressMonitor());
					RefactoringStatus validStatus = textFileChange.isValid(new NullProgressMonitor());
					status.merge(validStatus);
				}
				return status;
			}
		} catch (CoreException e) {
			// A CoreException is logged and rethrown as a cancellation, which stops the
			// refactoring.
			CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
			throw new OperationCanceledException(e.getLocalizedMessage());
		} finally {
			// The finally block closes the monitor on every path, including the early return.
			pm.done();
		}
	}

	public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
		// Only a rebuild is contributed; the text changes gathered in checkConditions serve to
		// identify the affected files.
		RebuildChange rebuildChange = new RebuildChange();
		return rebuildChange;
	}

	private void createFileChange(UpdateLinksParticipantHelper.TargetReplaceFileItems fileItems, IProgressMonitor pm, Map<IFile, TextFileChange> changes)
			throws CoreException {
		IFile file = fileItems.mFile;
		List<UpdateLinksParticipantHelper.TargetReplaceDefinition> targetReplaceDefinitions = fileItems.mItems;
		if (pm == null) {
			pm = new NullProgressMonitor();
		}
		// An item without a file or without definitions adds no change.
		if (file == null || targetReplaceDefinitions == null) {
			return;
		}
		IPath fileFullPath = file.getFullPath();
		// determine old base paths and new base paths
		String newName = "X" + file.getName();
		UpdateLinksPaths paths;
		// For a project delete, the path is rebuilt from the element's project name and the file's
		// remaining segments. For example, element /P and file /P/doc/a.txt give "/P/doc/a.txt".
		if (mProjectCopyPaste) {
			String[] segments = fileFullPath.segments();
			StringBuilder p = new StringBuilder();
			p.append("/");
			p.append(mElementResourceFullPath.segment(0));
			for (int i = 1; i < segments.length; ++i) {
				p.append("/");
				p.append(segments[i]);
			}
			fileFullPath = new Path(p.toString());
			// resolvePath receives both the rebuilt path and the file's actual full path.
			paths = UpdateLinksPaths.resolvePath(fileFullPath, file.getFullPath());
		} else {
			paths = UpdateLinksPaths.resolveRenamePaths(mElementResource, newName, fileFullPath);
		}
		IResource[] roots = null;
		// For a project delete the search is limited to the element's project; otherwise roots
		// stays null when passed to searchTextChanges.
		if (mProjectCopyPaste) {
			IProject elementProject = mElementResource.getProject();
			roots = new IResource[] { elementProject };

		}
		mHelper.searchTextChanges(roots, changes, paths, fileItems, null, pm);
	}

	private class RebuildChange extends Change {
		public RebuildChange() {
		}

		public String getName() {
			// File locations are sorted so the name does not depend on the map's iteration order.
			Set<IFile> keySet = mChanges.keySet();
			List<String> files = new ArrayList<>(keySet.size());
			for (IFile file : keySet) {
				files.add(file.getLocation().toString());
			}
			Collections.sort(files);
			return "Rebuild: " + files;
		}

		public void initializeValidationData(IProgressMonitor pm) {
		}

		public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException, OperationCanceledException {
			RefactoringStatus result = new RefactoringStatus();
			return result;
		}

		public Change perform(IProgressMonitor pm) throws CoreException {
			// Files in mDeleted are left out because they will be gone; the job runs later, after
			// perform has returned.
			if (!mChanges.isEmpty()) {
				Set<IFile> changed = new HashSet<>();
				// rebuild files that will not be deleted
				for (IFile file : mChanges.keySet()) {
					if (!mDeleted.contains(file)) {
						changed.add(file);
					}
				}
				RecompileAffectedFilesJob job = new RecompileAffectedFilesJob("", changed);
				job.schedule();
			}
			// The undo is another RebuildChange, so undoing the delete also schedules a rebuild
			// from the current mChanges.
			return new RebuildChange();
		}

		public Object getModifiedElement() {
			return mChanges.keySet();
		}
	}

	private static class RecompileAffectedFilesJob extends Job {
		/**
		 * The set of files to recompile, handed over by RebuildChange.perform.
		 */
		private final Set<IFile> mChanged;

		public RecompileAffectedFilesJob(String name, Set<IFile> changed) {
			super(name);
			mChanged = changed;
		}

		protected IStatus run(IProgressMonitor monitor) {

			// clear the cached models of the affected files before rebuilding them
			monitor.beginTask(Messages.getString("WorkspaceMetadataIndex.UpdatingMetadataIndexJobTitle"),
					2 * mChanged.size());

			if (mChanged != null && !mChanged.isEmpty()) {
				MTextModelManager.getMTextModelManager().clearCacheFiles(mChanged, null, true);

				// Each file is marked as changed, so the builder receives a delta that describes
				// just these files.
				ResourceChangeDescriptionFactory factory = new ResourceChangeDescriptionFactory();
				for (IFile file : mChanged) {
					factory.change(file);
				}

				MTextProjectBuilder builder = new MTextProjectBuilder();
				try {
					builder.compile(factory.getDelta(), monitor);
				} catch (CoreException e) {
					// A compile failure is logged, and the job still reports OK.
					CommonPlugin.logError(getClass(), "Exception caught when updating deprecation markers.", e);
				}
			}

			monitor.done();
			return Status.OK_STATUS;
		}
	}

}
