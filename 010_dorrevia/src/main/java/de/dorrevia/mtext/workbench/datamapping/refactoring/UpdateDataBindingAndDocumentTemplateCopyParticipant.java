/*
 * Extends a copy refactoring so that copying a document template or a document data binding also
 * copies its partner file. The partner is the workspace file with the same path and base name but
 * the partner type's default extension. initialize finds that partner and the destination
 * container. createPreChange then builds a nested copy-resources refactoring for the partner, runs
 * its condition checks, and collects the result into mPostChange, which createChange returns. Two
 * static weak maps are shared by all instances: they let a participant that runs for the nested
 * copy find the first file marked under the same root refactoring and skip it.
 */
package de.dorrevia.mtext.workbench.datamapping.refactoring;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.refactoring.CopyResourcesDescriptor;
import de.dorrevia.mtext.workbench.common.refactoring.ParticipantsUtils;
import de.dorrevia.mtext.workbench.common.refactoring.UpdateLinksParticipantHelper;
import de.dorrevia.mtext.workbench.datamapping.Messages;
import de.dorrevia.tools.util.ObjectUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringContribution;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;
import org.eclipse.ltk.core.refactoring.participants.CopyRefactoring;
import org.eclipse.ltk.core.refactoring.participants.ProcessorBasedRefactoring;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;
import org.eclipse.wst.jsdt.internal.corext.refactoring.changes.CopyResourceChange;

/**
 * Is called when a document template or a data binding file is copied to a
 * another path to also copy the accompanying template or data binding file.
 *
 */
public class UpdateDataBindingAndDocumentTemplateCopyParticipant extends CopyParticipant {

    /**
     * Holds a file only while its own createPreChange runs, keyed by root refactoring and file,
     * because the finally block there removes the entry again.
     */
    private static Map<ParticipantKey, IFile> mProcessedFileMap = new WeakHashMap<ParticipantKey, IFile>();
    /**
     * Maps a nested copy refactoring built in createPreChange to the refactoring that started the
     * chain. Keys built under either refactoring therefore use the same root.
     */
    private static Map<Refactoring, Refactoring> mRefactoringMap = new WeakHashMap<Refactoring, Refactoring>();

    /**
     * Set for any IFile element, even when initialize then returns false.
     */
    private IFile mFile;
    /**
     * The existing partner file; set only on the path where initialize returns true.
     */
    private IFile mResourceToCopy;
    private IContainer mDestinationPath;

    /**
     * Returned by createPreChange; stays null until prepareChanges has run.
     */
    private Change mPreChange;
    /**
     * Returned by createChange; created lazily and then extended with one copy change per
     * successful createPreChange.
     */
    private CompositeChange mPostChange;

    /**
     * Checks if an accompanying resource exists (document template or data
     * binding).
     *
     * @param element the copied element
     * @return true if an accompanying resource exists
     */
    protected boolean initialize(Object element) {

        if (element instanceof IFile) {
            mFile = (IFile) element;
            WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(mFile);
            WorkbenchResourceType source = null;
            WorkbenchResourceType[] targets = null;
            // Templates and tonic templates pair with a data binding. A data binding may pair with
            // either template kind, tried in that order, and the first partner that exists and has
            // a container destination wins.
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
                IPath fileFullPath = mFile.getFullPath();
                for (WorkbenchResourceType target : targets) {
                    // Only the first default extension counts. A leading dot is dropped because
                    // addFileExtension inserts its own: a default of ".ext" becomes "ext", so
                    // /p/a.tpl is turned into /p/a.ext.
                    String targetExtension = target.getResourceType().getDefaultExtensions()[0];
                    targetExtension = targetExtension.startsWith(".") ? targetExtension.substring(1) : targetExtension;
                    IPath targetPath = fileFullPath.removeFileExtension().addFileExtension(targetExtension);
                    // getFile only yields a handle; whether the file exists is checked further
                    // down.
                    IFile targetFile = ResourcesPlugin.getWorkspace().getRoot().getFile(targetPath);
                    Object[] elements = getProcessor().getElements();
                    List list = Arrays.asList(elements);
                    // If the partner is already one of the elements being copied, this copy covers
                    // it, so the participant declines for every target.
                    if (list.contains(targetFile)) {
                        return false;
                    }
                    if (targetFile.exists()) {
                        Object destination = getArguments().getDestination();
                        // Any other kind of destination falls through to the next target, and ends
                        // in a false return if none fits.
                        if (destination instanceof IContainer) {
                            mResourceToCopy = targetFile;
                            mDestinationPath = (IContainer) destination;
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

        return Messages.getString("DataBindingDocumentTemplateCopyParticipant.TITLE"); //$NON-NLS-1$
    }

    /** {@inheritDoc} **/
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
            throws OperationCanceledException {

        // No conditions are checked here; null is returned rather than an empty status.
        return null;
    }

    /** {@inheritDoc} */
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {

        // Depends on createPreChange having run first on this instance; stays null if that call
        // found nothing to add.
        return mPostChange;
    }

    /** {@inheritDoc} */
    public Change createPreChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // All three fields are set together only when initialize returned true.
        if (mFile == null || mResourceToCopy == null || mDestinationPath == null) {
            return null;
        }

        RefactoringProcessor processor = getProcessor();
        ProcessorBasedRefactoring refactoring = processor.getRefactoring();
        // Under a nested copy started by another participant, the map gives the root refactoring,
        // so every key from one user action shares the same refactoring.
        Refactoring baseRefactoring = mRefactoringMap.get(refactoring);
        if (baseRefactoring == null) {
            baseRefactoring = refactoring;
        }
        ParticipantKey resourceToCopyKey = new ParticipantKey(baseRefactoring, mResourceToCopy);
        // A hit means the partner is the file whose own createPreChange started this nested copy,
        // so copying it again would loop between the pair.
        if (mProcessedFileMap.containsKey(resourceToCopyKey)) {
            // file currently already processed
            return null;
        }

        RefactoringContribution contribution = RefactoringCore
                .getRefactoringContribution("de.dorrevia.mtext.workbench.common.refactoring.copy.resources"); //$NON-NLS-1$
        // The cast throws ClassCastException if the registered contribution creates any other
        // descriptor type.
        CopyResourcesDescriptor descriptor = (CopyResourcesDescriptor) contribution.createDescriptor();
        descriptor.setResourcesToCopy(new IResource[]{mResourceToCopy});
        descriptor.setDestinationPath(mDestinationPath.getFullPath());
        RefactoringStatus refactoringStatus = new RefactoringStatus();
        Refactoring newRefactoring = descriptor.createRefactoring(refactoringStatus);

        ParticipantKey fileKey = new ParticipantKey(baseRefactoring, mFile);
        try {
            // Both entries must exist before the nested checks and createChange run, because
            // participants of the nested copy may consult these maps during those calls.
            mRefactoringMap.put(newRefactoring, baseRefactoring);
            mProcessedFileMap.put(fileKey, mFile);
            newRefactoring.checkInitialConditions(pm);
            newRefactoring.checkFinalConditions(pm);
            Change change = newRefactoring.createChange(pm);
            List<Change> changeList = ParticipantsUtils.toChangeList(change);
            prepareChanges(change);

            if (!changeList.isEmpty()) {
                // A set, so a resource reported by several changes is passed on only once.
                Set<IResource> elements = new HashSet<IResource>();

                for (Change listedChange : changeList) {
                    // Both the JSDT CopyResourceChange and the workbench CopyResourceChange are
                    // collected; in each case the modified element is cast to IResource.
                    if (listedChange instanceof CopyResourceChange) {
                        CopyResourceChange copyResourceChange = (CopyResourceChange) listedChange;
                        Object modifiedElement = copyResourceChange.getModifiedElement();
                        elements.add((IResource) modifiedElement);
                    }
                    if (listedChange instanceof de.dorrevia.mtext.workbench.common.refactoring.CopyResourceChange) {
                        de.dorrevia.mtext.workbench.common.refactoring.CopyResourceChange copyResourceChange =
                                (de.dorrevia.mtext.workbench.common.refactoring.CopyResourceChange) listedChange;
                        Object modifiedElement = copyResourceChange.getModifiedElement();
                        elements.add((IResource) modifiedElement);
                    }
                }

                // The originally copied file is added so the link helper receives both members of
                // the pair.
                elements.add(mFile);

                UpdateLinksParticipantHelper linksParticipantHelper = new UpdateLinksParticipantHelper(this, mFile);
                // Only a CopyRefactoring can be registered with the helper as a sub-copy; other
                // refactoring types are passed over.
                if (newRefactoring instanceof CopyRefactoring) {
                    CopyRefactoring copyRefactoring = (CopyRefactoring) newRefactoring;
                    linksParticipantHelper.addSubCopyRefactoring(copyRefactoring);
                }
                Change copyChange = linksParticipantHelper.createCopyChange(mDestinationPath, elements, pm);
                // The first copy change names the composite; later calls on this instance only add
                // to it.
                if (mPostChange == null) {
                    mPostChange = new CompositeChange(copyChange.getName());
                }
                mPostChange.add(copyChange);
            }

            return mPreChange;
        } finally {
            mProcessedFileMap.remove(fileKey);
            mRefactoringMap.remove(newRefactoring);
        }
    }

    /**
     * Helper class to store whether a template-data binding relationship was
     * already handled to prevent multiple copies of already copied resources.
     */
    private static class ParticipantKey {
        private Refactoring mRefactoring;
        private IResource mResource;

        public ParticipantKey(Refactoring refactoring, IResource resource) {

            mRefactoring = refactoring;
            mResource = resource;
        }

        @Override
        public int hashCode() {

            return (mRefactoring != null ? mRefactoring.hashCode() : 0) &
                    (mResource != null ? mResource.hashCode() : 0);
        }

        @Override
        public boolean equals(Object obj) {

            // Keys match only when both refactorings are equal and ObjectUtils reports the
            // resources equal.
            if (!(obj instanceof ParticipantKey)) {
                return false;
            }
            ParticipantKey objKey = (ParticipantKey) obj;
            if (!objKey.mRefactoring.equals(mRefactoring)) {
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

            return "Processor: " + mRefactoring + ", resource: " + //$NON-NLS-1$ //$NON-NLS-2$
                    (mResource != null ? mResource.getFullPath() : "null"); //$NON-NLS-1$
        }
    }

    private void prepareChanges(Change change) {

        ParticipantsUtils.PreAndPostChanges preAndPostChanges = ParticipantsUtils.prepareChanges(change);
        mPreChange = preAndPostChanges.postChange;
        mPostChange = preAndPostChanges.preChange;
    }

}
