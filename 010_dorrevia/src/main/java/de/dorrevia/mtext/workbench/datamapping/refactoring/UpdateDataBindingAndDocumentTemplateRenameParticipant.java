/*
 * When a template or a document data binding file is renamed, this participant renames the sibling
 * file of the other type that has the same base name. initialize picks the sibling's path and its
 * new name. checkConditions runs the platform's resource-rename refactoring on the sibling, merges
 * that refactoring's status into its own, and splits the resulting change into a pre-change and a
 * post-change, which createPreChange and createChange later return. A static map keyed by thread
 * and file marks the file being processed, so the participant that the nested rename calls for the
 * sibling does not rename back.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.refactoring.ParticipantsUtils;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.tools.util.ObjectUtils;

import java.text.MessageFormat;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.eclipse.ui.IEditorPart;

/**
 * Participant for automatically renaming the matching data binding or
 * document template when a document template or data binding has been renamed.
 */
public class UpdateDataBindingAndDocumentTemplateRenameParticipant
		extends RenameParticipant {
	private String mNewName;
	private IFile mFile;
	private IFile mTargetFile;
	private IPath mTargetPath;
	private Change mPreChange;
	private Change mPostChange;
	/**
	 * Shared by all instances. It holds an entry only while checkConditions builds the nested
	 * rename. Because the key includes the thread id, a rename running on another thread is not
	 * affected.
	 */
	private static Map<ParticipantKey, IFile> mProcessedMap = new WeakHashMap<>();

	/**
	 * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#initialize(java.lang.Object)
	 */
	@Override
	protected boolean initialize(Object element) {
		if (element instanceof IFile) {
			mFile = (IFile) element;
			WorkbenchResourceType resourceType = WorkbenchResourceType
					.getResourceType(mFile);
			WorkbenchResourceType source = null;
			WorkbenchResourceType[] targets = null;

			// Only templates and document data bindings have a counterpart. For any other type
			// source stays null, initialize returns false, and the participant takes no part.
			if (WorkbenchResourceType.TEMPLATE.equals(resourceType)) {
				source = WorkbenchResourceType.TEMPLATE;
				targets = new WorkbenchResourceType[] { WorkbenchResourceType.DOCUMENT_DATA_BINDING };
			} else if (WorkbenchResourceType.DOCUMENT_DATA_BINDING
					.equals(resourceType)) {
				source = WorkbenchResourceType.DOCUMENT_DATA_BINDING;
				targets = new WorkbenchResourceType[] { WorkbenchResourceType.TEMPLATE };
			}
			if (source != null && targets != null) {
				IPath fileFullPath = mFile.getFullPath();
				int targetCount = targets.length;
				for (int i = 0; i < targetCount; i++) {
					WorkbenchResourceType target = targets[i];
					// Only the first default extension of the target type is used. A leading dot
					// is stripped so that addFileExtension does not produce two dots. For example,
					// /p/Invoice.a with target extension ".b" gives /p/Invoice.b.
					String targetExtension = target.getResourceType()
							.getDefaultExtensions()[0];
					targetExtension = (targetExtension.startsWith(".") ? targetExtension
							.substring(1) : targetExtension);
					mTargetPath = fileFullPath.removeFileExtension()
							.addFileExtension(targetExtension);
					mTargetFile = ResourcesPlugin.getWorkspace().getRoot()
							.getFile(mTargetPath);
					// The first existing sibling ends the loop. If no sibling exists, the method
					// returns false, even though mTargetPath and mTargetFile keep the last
					// candidate tried.
					if (mTargetFile.exists()) {
						String newName = getArguments().getNewName();
						IPath newPath = new Path(newName);
						// The user's new base name is kept and the target extension is put on it.
						// Renaming to "Order.a" gives "Order.b". A name without an extension keeps
						// its whole text as the base.
						String newNamePath = newPath.removeFileExtension()
								.toString() + "." + targetExtension;
						mNewName = newNamePath;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#getName()
	 */
	@Override
	public String getName() {
		return Messages.getString("DataBindingDocumentTemplateRenameParticipant.TITLE");
	}

	/**
	 * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor,
	 *      org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
	 */
	@Override
	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException {
		// Returns a fatal error naming the first matching editor if the renamed file is open in
		// the template designer. This check runs before any nested refactoring is built.
		IPath fullPath = mFile.getFullPath();
		IEditorPart[] openedWorkbenchEditors = EclipseUtils
				.getOpenedWorkbenchEditors(
						"de.dorrevia.mtext.workbench.templatedesigner.editor.TemplateDesignerEditor",
						new IPath[] { fullPath });
		if (openedWorkbenchEditors != null && openedWorkbenchEditors.length > 0) {
			String editorTitle = openedWorkbenchEditors[0].getTitle();
			String msg = Messages.getString("Refactoring.Error.CloseAffectedEditorsBeforeRename");
			String errorMsg = MessageFormat.format(msg, editorTitle);
			RefactoringStatus errorStatus = RefactoringStatus
					.createFatalErrorStatus(errorMsg);
			return errorStatus;
		}
		if (mFile != null && mTargetFile != null && mNewName != null) {
			// If the sibling already has the wanted name, the method returns null and builds no
			// change. createPreChange and createChange then return whatever the fields already
			// hold.
			if (mNewName.equals(mTargetFile.getName())) {
				return null;
			}
			final RefactoringStatus result = new RefactoringStatus();

			long threadid = Thread.currentThread().getId();
			ParticipantKey participantKey = new ParticipantKey(threadid,
					mTargetFile);
			// An entry for the target file means this call comes from the nested rename started
			// for that file on this thread, so the method stops here and does not recurse.
			if (mProcessedMap.containsKey(participantKey)) {
				// We have already done this
				return null;
			}
			ParticipantKey fileKey = new ParticipantKey(threadid, mFile);
			// The source file is marked before the nested refactoring is created, because its
			// condition checks call the sibling's participants on this same thread.
			mProcessedMap.put(fileKey, mFile);
			try {
				RefactoringContribution contribution = RefactoringCore
						.getRefactoringContribution("org.eclipse.ltk.core.refactoring.rename.resource");
				RenameResourceDescriptor descriptor = (RenameResourceDescriptor) contribution
						.createDescriptor();
				descriptor.setResourcePath(mTargetPath);
				descriptor.setNewName(mNewName);
				RefactoringStatus subRefactoringStatus = new RefactoringStatus();
				Refactoring refactoring = descriptor
						.createRefactoring(subRefactoringStatus);
				RefactoringStatus checkInitialConditions = refactoring
						.checkInitialConditions(pm);
				subRefactoringStatus.merge(checkInitialConditions);
				RefactoringStatus checkFinalConditions = refactoring
						.checkFinalConditions(pm);
				subRefactoringStatus.merge(checkFinalConditions);
				result.merge(subRefactoringStatus);
				Change change = refactoring.createChange(pm);

				prepareChanges(change);
			} catch (CoreException e) {
				// A CoreException becomes a fatal error. The finally block removes the marker in
				// every case, so later renames on this thread are not skipped.
				result.addFatalError(e.getLocalizedMessage());
			} finally {
				mProcessedMap.remove(fileKey);
			}

			return result;
		}
		return null;
	}

	/**
	 * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createPreChange(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public Change createPreChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		// Holds the value set by the last checkConditions that built a change. Otherwise it is
		// null.
		return mPreChange;
	}

	/**
	 * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createChange(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		// Like the pre-change, it is only set once checkConditions has run the nested rename.
		return mPostChange;
	}

	/**
	 * Prepares a preChange and a postChange based on the given change.
	 * 
	 * @param change
	 *            Change to base the preChange and postChange.
	 */
	private void prepareChanges(Change change) {
		// Both fields are overwritten together from the split of the nested rename's change.
		ParticipantsUtils.PreAndPostChanges preAndPostChanges = ParticipantsUtils
				.prepareChanges(change);
		mPreChange = preAndPostChanges.preChange;
		mPostChange = preAndPostChanges.postChange;
	}

	/**
	 * Pairs a thread id with a file. Two keys are equal when their thread ids match and
	 * ObjectUtils.equals accepts their files. hashCode ANDs the low 32 bits of the thread id with
	 * the file's hash, using 0 for a null file. For example, thread id 5 and hash 6 give 4.
	 */
	private static class ParticipantKey {
		private long mThreadId;
		private IFile mFile;

		public ParticipantKey(long threadId, IFile file) {
			mThreadId = threadId;
			mFile = file;
		}

		/**
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			return ((int) mThreadId) & (mFile != null ? mFile.hashCode() : 0);
		}

		/**
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof ParticipantKey)) {
				return false;
			}
			ParticipantKey objKey = (ParticipantKey) obj;
			if (objKey.mThreadId != mThreadId) {
				return false;
			}
			if (!ObjectUtils.equals(objKey.mFile, mFile, true)) {
				return false;
			}
			return true;
		}

		/**
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "Thread-id: " + mThreadId + ", file: "
					+ (mFile != null ? mFile.getFullPath() : "null");
		}
	}
}
