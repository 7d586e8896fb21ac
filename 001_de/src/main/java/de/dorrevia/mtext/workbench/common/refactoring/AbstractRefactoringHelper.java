package de.dorrevia.mtext.workbench.common.refactoring;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.mapping.IResourceChangeDescriptionFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.ResourceChangeChecker;

/**
 * Abstract helper class for the creation of refactoring changes.
 * 
 */
public abstract class AbstractRefactoringHelper {

    /**
     * The list of already processed source files.
     */
    private final ArrayList<IFile> mSourceFiles = new ArrayList<IFile>();
    
    /**
     * The list of already processed destination files.
     */
    private final ArrayList<IFile> mDestinationFiles = new ArrayList<IFile>();
    
    /**
     * Constructor.
     */
    public AbstractRefactoringHelper() {
    }

    /**
     * Prepares the changes.
     * 
     * @param context The context.
     */
    public void prepareChanges(CheckConditionsContext context) {
        // The context is expected to hold a ResourceChangeChecker; the cast fails if it holds a
        // different kind of checker.
        ResourceChangeChecker checker= (ResourceChangeChecker) context.getChecker(ResourceChangeChecker.class);
        IResourceChangeDescriptionFactory deltaFactory= checker.getDeltaFactory();
        // Each destination file is announced to the delta factory as changed, so condition
        // checking can see these modifications before any change is performed.
        for (int i = 0; i < this.mDestinationFiles.size(); i++) {
            deltaFactory.change((IFile) this.mDestinationFiles.get(i));
        }
    }

    /**
     * Adds a file to this change.
     * 
     * @param source The source file.
     * @param destination The destination file.
     */
    public void addFile(IFile source, IFile destination) {
        // Sources and destinations are parallel lists where index i of one pairs with index i of
        // the other, so both must always grow together. Duplicate pairs are not filtered and
        // produce duplicate changes.
        this.mSourceFiles.add(source);
        this.mDestinationFiles.add(destination);
    }

    /**
     * Checks if this helper has nothing to process.
     * 
     * @return True if the helper is empty, else false.
     */
    public boolean isEmpty() {
        // Checking the source list alone is enough because both lists always have the same size.
        return this.mSourceFiles.isEmpty();
    }

    /**
     * Creates the changes of all processed files.
     * 
     * @param refactoring The refactoring.
     * @param pm The progress monitor. 
     * @return The compound change.
     * @throws CoreException Thrown if an error occurs.
     * @throws OperationCanceledException Thrown if the operation is cancelled.
     */
    public Change createChange(RefactoringParticipant refactoring, IProgressMonitor pm) throws CoreException,
            OperationCanceledException {
        // One change per added pair, in the order the pairs were added; a null returned for a pair
        // is stored as is.
        Change[] result = new Change[this.mSourceFiles.size()];
        for (int i = 0; i < this.mSourceFiles.size(); i++) {
            IFile sourceFile = this.mSourceFiles.get(i);
            IFile targetFile = this.mDestinationFiles.get(i);
            result[i] = this.createChange(refactoring, pm, sourceFile, targetFile);
        }
        // No pairs means no change is contributed at all.
        if (result.length == 0) {
            return null;
        }
        // A single change is returned unwrapped; only two or more are grouped under
        // getChangeName().
        if (result.length == 1) {
            return result[0];
        }
        return new CompositeChange(this.getChangeName(), result);
    }

    /**
     * Returns the name of the compound change.
     *
     * @return The change name.
     */
    protected abstract String getChangeName();

    /**
     * Creates the change for a single file revision.
     * 
     * @param refactoring The refactoring participant.
     * @param pm The progress monitor.
     * @param sourceFile The source file.
     * @param targetFile The destination file.
     * @return The change.
     * @throws CoreException Thrown if an error occurs.
     */
    protected abstract Change createChange(RefactoringParticipant refactoring, IProgressMonitor pm,
            IFile sourceFile, IFile targetFile) throws CoreException;

}
