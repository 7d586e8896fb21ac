/*
 * Extends a move refactoring so that moving a document template or a document data binding also
 * moves its partner file. As with copying, the partner has the same base name and the partner
 * type's default extension. initialize records the partner and the destination container.
 * checkConditions builds a nested move-resources refactoring for the partner, merges its condition
 * statuses into its own result, and splits the nested change into the parts that createPreChange
 * and createChange return. A static weak map, keyed by thread id and file, marks the file whose
 * nested move is being prepared, so participants for the nested move on the same thread find it
 * and skip.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.refactoring.ParticipantsUtils;
import de.dorrevia.mtext.workbench.common.refactoring.UpdateLinksPaths;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.tools.util.ObjectUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;
import org.eclipse.ltk.core.refactoring.resource.MoveResourcesDescriptor;

/**
 * Is called when a document template or a data binding file is moved to a
 * another path to also move the accompanying template or data binding file.
 *
 */
public class UpdateDataBindingAndDocumentTemplateMoveParticipant extends MoveParticipant {

    /**
     * Holds a file only while checkConditions prepares its partner's move; the finally block there
     * removes the entry.
     */
    private static Map<ParticipantKey, IFile> mProcessedMap = new WeakHashMap<ParticipantKey, IFile>();

    private IFile mElementFile;
    /**
     * The existing partner; set only when initialize returns true.
     */
    private IFile mFileToMove;
    /**
     * The container the main move targets, which the partner is moved into as well.
     */
    private IContainer mDestination;

    private Change mPreChange;
    /**
     * Both change fields stay null unless checkConditions reached prepareChanges.
     */
    private Change mPostChange;

    /**
     * Checks if an accompanying resource exists (document template or data
     * binding).
     *
     * @param element the moved element
     * @return true if an accompanying resource exists
     */
    protected boolean initialize(Object element) {

        if (element instanceof IFile) {
            mElementFile = (IFile) element;
            // Keys are scoped to the current thread, so a mark only takes effect for participants
            // that run on the same thread.
            long threadid = Thread.currentThread().getId();
            ParticipantKey participantKey = new ParticipantKey(threadid, mElementFile);
            // The element itself is the file whose partner move is in progress, so it takes no
            // part.
            if (mProcessedMap.containsKey(participantKey)) {
                return false;
            }

            WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(mElementFile);
            WorkbenchResourceType source = null;
            WorkbenchResourceType[] targets = null;
            // Pairing rules match the copy case: a template kind pairs with a data binding, and a
            // data binding tries template, then tonic template.
            if (WorkbenchResourceType.TEMPLATE.equals(resourceType)) {
                source = WorkbenchResourceType.TEMPLATE;
                targets = new WorkbenchResourceType[]{WorkbenchResourceType.DOCUMENT_DATA_BINDING};
            } else if (WorkbenchResourceType.TONIC_TEMPLATE.equals(resourceType)) {
                source = WorkbenchResourceType.TONIC_TEMPLATE;
                targets = new WorkbenchResourceType[]{WorkbenchResourceType.DOCUMENT_DATA_BINDING};
            } else if (WorkbenchResourceType.DOCUMENT_DATA_BINDING.equals(resourceType)) {
                source = WorkbenchResourceType.DOCUMENT_DATA_BINDING;
                targets = new WorkbenchResourceType[]{WorkbenchResourceType.TEMPLATE, WorkbenchResourceType.TONIC_TEMPLATE};
            }
            if (source != null && targets != null) {
                IPath fileFullPath = mElementFile.getFullPath();
                for (WorkbenchResourceType target : targets) {
                    String targetExtension = target.getResourceType().getDefaultExtensions()[0];
                    // A leading dot is stripped because addFileExtension adds one; ".ext" becomes
                    // "ext", so /p/a.tpl maps to /p/a.ext.
                    targetExtension = targetExtension.startsWith(".") ? targetExtension.substring(1) : targetExtension;
                    IPath targetPath = fileFullPath.removeFileExtension().addFileExtension(targetExtension);
                    IFile targetFile = ResourcesPlugin.getWorkspace().getRoot().getFile(targetPath);
                    Object[] elements = getProcessor().getElements();
                    boolean contains = Arrays.asList(elements).contains(targetFile);
                    // If the partner is already being moved by the main refactoring, no extra move
                    // is needed.
                    if (contains) {
                        return false;
                    }

                    if (targetFile.exists()) {
                        Object destination = getArguments().getDestination();
                        if (destination instanceof IContainer) {
                            mDestination = (IContainer) destination;
                            mFileToMove = targetFile;
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /** {@inheritDoc} */
    public String getName() {

        return Messages.getString("DataBindingDocumentTemplateMoveParticipant.TITLE"); //$NON-NLS-1$
    }

    /** {@inheritDoc} */
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
            throws OperationCanceledException {

        UpdateLinksPaths paths = UpdateLinksPaths.resolveMovePaths(mFileToMove, mDestination, mFileToMove);
        String fileName = paths.newAbsoluteFileName;
        IFile file = WorkspaceResourceUtils.getFile(fileName);
        // An existing file at the partner's new location yields only a warning, returned before
        // any nested refactoring is built, so no change is prepared in that case.
        if (file.exists()) {
            return RefactoringStatus.createWarningStatus(Messages.format("UpdateDataBindingAndDocumentTemplateMoveParticipant_TargetExistsWarning", fileName)); //$NON-NLS-1$
        }

        if (mElementFile == null || mFileToMove == null || mDestination == null) {
            return null;
        }

        RefactoringStatus result = new RefactoringStatus();

        long threadid = Thread.currentThread().getId();
        ParticipantKey participantKey = new ParticipantKey(threadid, mFileToMove);
        // The partner is marked, meaning this run belongs to the nested move started for it. null
        // adds no status and prepares no change.
        if (mProcessedMap.containsKey(participantKey)) {
            return null;
        }

        ParticipantKey fileKey = new ParticipantKey(threadid, mElementFile);
        // Marked before the nested refactoring is built and checked, so participants that run for
        // it can see the mark.
        mProcessedMap.put(fileKey, mElementFile);
        try {
            RefactoringContribution contribution = RefactoringCore
                    .getRefactoringContribution("org.eclipse.ltk.core.refactoring.move.resources"); //$NON-NLS-1$
            MoveResourcesDescriptor descriptor = (MoveResourcesDescriptor) contribution.createDescriptor();
            descriptor.setResourcesToMove(new IResource[]{mFileToMove});
            descriptor.setDestinationPath(mDestination.getFullPath());
            RefactoringStatus refactoringStatus = new RefactoringStatus();
            Refactoring refactoring = descriptor.createRefactoring(refactoringStatus);

            RefactoringStatus subRefactoringStatus = new RefactoringStatus();
            // Initial and final statuses are merged into the result, and the change is still
            // created when they hold errors; the returned status is what reports them.
            RefactoringStatus checkInitialConditions = refactoring.checkInitialConditions(pm);
            subRefactoringStatus.merge(checkInitialConditions);
            RefactoringStatus checkFinalConditions = refactoring.checkFinalConditions(pm);
            subRefactoringStatus.merge(checkFinalConditions);
            result.merge(subRefactoringStatus);

            Change change = refactoring.createChange(pm);
            prepareChanges(change);
        } catch (CoreException e) {
            // On failure the change fields keep whatever they held before, which is null on a
            // first run.
            result.addFatalError(e.getLocalizedMessage());
            return result;
        } finally {
            // Removing the mark even after an exception keeps later moves of the same file on this
            // thread from being skipped.
            mProcessedMap.remove(fileKey);
        }

        return result;
    }

    /** {@inheritDoc} */
    public Change createPreChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {

        // Only filled when checkConditions ran to completion on this instance.
        return mPreChange;
    }

    /** {@inheritDoc} */
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {

        return mPostChange;
    }

    /**
     * Helper class to store whether a template-data binding relationship was
     * already handled to prevent multiple moves of already moved resources.
     */
    private static class ParticipantKey {
        private long mThreadId;
        private IResource mResource;

        public ParticipantKey(long threadId, IResource resource) {

            mThreadId = threadId;
            mResource = resource;
        }

        @Override
        public int hashCode() {

            // Combines the thread id truncated to int with the resource's hash code.
            return ((int) (mThreadId)) & (mResource != null ? mResource.hashCode() : 0);
        }

        @Override
        public boolean equals(Object obj) {

            if (!(obj instanceof ParticipantKey)) {
                return false;
            }
            ParticipantKey objKey = (ParticipantKey) obj;
            // Keys from different threads never match, even for the same resource.
            if (objKey.mThreadId != mThreadId) {
                return false;
            }
            //noinspection SimplifiableIfStatement
            if (!ObjectUtils.equals(objKey.mResource, mResource, true)) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {

            return "Thread-id: " + mThreadId + ", resource: " + //$NON-NLS-1$ //$NON-NLS-2$
                    (mResource != null ? mResource.getFullPath() : "null"); //$NON-NLS-1$
        }
    }

    /**
     * ParticipantsUtils splits the nested change: the pre part goes out through createPreChange
     * and the post part through createChange.
     */
    private void prepareChanges(Change change) {

        ParticipantsUtils.PreAndPostChanges preAndPostChanges = ParticipantsUtils.prepareChanges(change);
        mPreChange = preAndPostChanges.preChange;
        mPostChange = preAndPostChanges.postChange;
    }

}
