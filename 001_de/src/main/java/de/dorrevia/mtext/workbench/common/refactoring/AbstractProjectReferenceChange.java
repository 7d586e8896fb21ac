package de.dorrevia.mtext.workbench.common.refactoring;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Abstract change for the modification of project references,
 * i.e. dependencies to other projects
 * 
 */
public abstract class AbstractProjectReferenceChange extends Change {

    /**
     * The project.
     */
    protected final IProject mProject;

    /**
     * The referenced project.
     */
    protected final IProject mReferencedProject;

    /**
     * Constructor.
     * 
     * @param project The project.
     * @param referencedProject The referenced project.
     */
    public AbstractProjectReferenceChange(IProject project, IProject referencedProject) {
        // Either argument may be null here; isValid reports it instead of the constructor.
        this.mProject = project;
        this.mReferencedProject = referencedProject;
    }

    /*
     * @see org.eclipse.ltk.core.refactoring.Change#isValid(org.eclipse.core.runtime.IProgressMonitor)
     */
    public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException, OperationCanceledException {
        // Null projects are reported as an error status rather than thrown, so an incomplete
        // change is rejected by validation instead of failing while it runs.
        if (this.mProject == null) {
            return RefactoringStatus.createErrorStatus("project is null");
        }
        if (this.mReferencedProject == null) {
            return RefactoringStatus.createErrorStatus("referenced project is null");
        }
        return new RefactoringStatus();
    }

    /*
     * @see org.eclipse.ltk.core.refactoring.Change#initializeValidationData(org.eclipse.core.runtime.IProgressMonitor)
     */
    public void initializeValidationData(IProgressMonitor pm) {
        // Nothing to initialize
    }

    /**
     * Returns the project.
     * 
     * @return The project.
     */
    public IProject getProject() {
        return this.mProject;
    }
    
    /**
     * Returns the referenced project.
     * 
     * @return The referenced project.
     */
    public IProject getReferencedProject() {
        return this.mReferencedProject;
    }

    /*
     * @see org.eclipse.ltk.core.refactoring.Change#getModifiedElement()
     */
    public Object getModifiedElement() {
        // The owning project, not the referenced one, is reported as modified, because its
        // references are what this change alters.
        return this.mProject;
    }

}
