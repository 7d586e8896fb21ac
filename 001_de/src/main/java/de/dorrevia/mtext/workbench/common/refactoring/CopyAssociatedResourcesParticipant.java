/*
 * For a copy refactoring of a single file, finds the companion files that
 * AssociatedResourcesHelper relates to that file's extension and copies each one to the same
 * destination, renamed to match the copied file. For example, copying "a.template" as "b.template"
 * also copies ".a.template.testcases" as ".b.template.testcases". initialize fills the change data
 * list and createPreChange reads it, so initialize must run first for the same element.
 * checkConditions and createChange add nothing.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.CopyParticipant;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;

/**
 * Participant for the Copy refactoring
 * which copies from associated resources
 * dependent from the resource directly changed by the refactoring.
 * 
 */
public class CopyAssociatedResourcesParticipant extends CopyParticipant {

    /**
     * The change data entry keeping all necessary information
     * to create the change objects.
     *
     */
    private static class CopyChangeData {

        /**
         * The associated file.
         */
        private final IFile mAssociatedFile;

        /**
         * The destination.
         */
        private final IContainer mDestination;

        /**
         * The relation
         */
        private final AssociatedResourcesHelper.AssociatedResourceReleation mRelation;

        /**
         * Constructor.
         * 
         * @param associatedFile The associated file.
         * @param destination The destination container.
         * @param relation The relation.
         */
        public CopyChangeData(IFile associatedFile, IContainer destination,
                AssociatedResourcesHelper.AssociatedResourceReleation relation) {
            // The relation is kept so that createPreChange can work out the companion's name for
            // the copy's new name.
            this.mAssociatedFile = associatedFile;
            this.mDestination = destination;
            this.mRelation = relation;
        }
        
        /**
         * Creates and returns the CopyResourceChange object for this data.
         * 
         * @return The CopyResourceChange object for this data.
         */
        public CopyResourceChange createCopyResourceChange() {
            // The change keeps the companion's current name until createPreChange calls setName on
            // it.
            return new CopyResourceChange(this.mAssociatedFile, this.mDestination);
        }
    }
    
    /**
     * The actually checked resource.
     */
    private IFile mFile;

    /**
     * The list of data for all changes to be created.
     */
    private List<CopyChangeData> mChangeDataList = new ArrayList<CopyChangeData>();
    
    /**
     * Constructor.
     */
    public CopyAssociatedResourcesParticipant() {
        super();
    }

    /*
     * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#initialize(java.lang.Object)
     */
    protected boolean initialize(Object element) {
        // Clearing first keeps entries from an earlier initialize out of this run.
        this.mChangeDataList.clear();
        // Any element that is not a file adds no entries, so initialize returns false.
        if (element instanceof IFile) {
            this.mFile = (IFile) element;
            List<AssociatedResourcesHelper.AssociatedResourceReleation> relations = AssociatedResourcesHelper.getRelations(this.mFile);
            for (AssociatedResourcesHelper.AssociatedResourceReleation relation: relations) {
                AssociatedResourcesHelper.AssociatedResourceFileNameCreator relationFileNameCreator = relation.getFileNameCreator();
                IFile associatedFile = relationFileNameCreator.getAssociatedResourceFile(this.mFile);
                // The name creator returns null only for a null file. A companion that does not
                // exist has nothing to copy, so it is skipped.
                if (associatedFile != null && associatedFile.exists()) {
                    // Skip the associated file if it is already in the list of processed elements.
                    Object[] processedElements = this.getProcessor().getElements();
                    // A companion that the user selected for copying is already copied by the
                    // processor. Adding it here as well would copy it a second time.
                    boolean ignoreRelation = false;
                    for (Object processedElement: processedElements) {
                        if (associatedFile.equals(processedElement)) {
                            ignoreRelation = true;
                            break;
                        }
                    }
                    if (!ignoreRelation) {
                        // If the destination is not a container (for example null), no copy target
                        // can be built and no entry is added.
                        Object destination = this.getArguments().getDestination();
                        if (destination instanceof IContainer) {
                            CopyChangeData copyChangeData = new CopyChangeData(associatedFile, (IContainer) destination,
                                    relation);
                            this.mChangeDataList.add(copyChangeData);
                        }
                    }
                }
            }
        }
        // Returning false tells the refactoring framework that this participant has no part in the
        // operation. That happens when no existing, unselected companion was found.
        boolean valid = !this.mChangeDataList.isEmpty();
        return valid;
    }

    /*
     * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createPreChange(org.eclipse.core.runtime.IProgressMonitor)
     */
    public Change createPreChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        List<CopyResourceChange> changes = new ArrayList<CopyResourceChange>();
        RefactoringProcessor refactoringProcessor = this.getProcessor();
        // The new name of the copy is only available from CopyResourcesProcessor. With any other
        // processor no pre-change is made and null is returned.
        if (refactoringProcessor instanceof CopyResourcesProcessor) {
            CopyResourcesProcessor processor = (CopyResourcesProcessor) refactoringProcessor;

            // The processor may have no new name for this file. The copy then keeps the original
            // name, and each companion name is derived from that.
            String newName = processor.getNewName(this.mFile);
            if (newName == null) {
                // Try to produce the new name from this file.
                newName = this.mFile.getName();
            }

            for (CopyChangeData changeData : this.mChangeDataList) {
                CopyResourceChange result = changeData.createCopyResourceChange();
                
                // The companion name is derived from the copy's target file in the destination,
                // not from the source file. For example, "b.template" in folder F yields
                // ".b.template.testcases".
                IFile newFile = WorkspaceResourceUtils.getFile(changeData.mDestination, newName);
                IFile newAssociatedFile = changeData.mRelation.getFileNameCreator().getAssociatedResourceFile(newFile);
                
                String newPropertyFileName = newAssociatedFile.getName();
                // Renames the companion copy so that it stays paired with the renamed main file.
                result.setName(newPropertyFileName);
                changes.add(result);
            }
            // All companion copies are grouped under the participant's name, so they show up as
            // one step in the preview.
            CompositeChange compositeChange = new CompositeChange(this.getName());
            for (CopyResourceChange copyChange : changes) {
                compositeChange.add(copyChange);
            }
            return compositeChange;
        }
        return null;
    }
    
    /*
     * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#checkConditions(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
     */
    public RefactoringStatus checkConditions(IProgressMonitor pm, CheckConditionsContext context)
            throws OperationCanceledException {
        // This participant checks no conditions. Its only change is the pre-change.
        return null;
    }

    /*
     * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#createChange(org.eclipse.core.runtime.IProgressMonitor)
     */
    public Change createChange(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // All copying is done in createPreChange, so there is no change to add after the main
        // change.
        return null;
    }

    /*
     * @see org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant#getName()
     */
    public String getName() {
        return Messages.getString("AssociatedResourcesCopyParticipant.NAME"); //$NON-NLS-1$
    }

}
