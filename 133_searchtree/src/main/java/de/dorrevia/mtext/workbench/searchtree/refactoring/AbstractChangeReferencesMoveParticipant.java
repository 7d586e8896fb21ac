package de.dorrevia.mtext.workbench.searchtree.refactoring;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

/**
 * Abstract participant base class to handle document references
 * after IFile resources are moved.
 * <p>The participant uses the 
 * <code>AbstractChangeReferencesHelper</code> to handle
 * the refactoring.</p>
 * <p>When a folder is moved, the new path of every refactored model
 * is obtained by removing the path segments in front of the moved
 * folder from the model path and appending the rest to the
 * destination container path.</p>
 * 
 * @see org.eclipse.ltk.core.refactoring.participants.MoveParticipant
 */ 
public abstract class AbstractChangeReferencesMoveParticipant 
                      extends MoveParticipant
{
    /**
     * mRefactoredFileList is set only for a folder move. When it is null, createPreChange takes
     * the single-file path.
     */
    private IFile mRefactoredFile;
    private List<IFile> mRefactoredFileList;
    private IFolder mRefactoredFolder;
    private AbstractChangeReferencesHelper mHelper;

    /**
     * Returns whether this participant takes part. A folder takes part when it holds at least one
     * file of the required type with dependents. A single file takes part only when the
     * destination is a container and the file has dependents.
     */
    public boolean init( Object element,
                         AbstractChangeReferencesHelper helper,
                         WorkbenchResourceType requiredType )
    {
        mHelper = helper;
        
        if( element instanceof IFolder )
        {
            mRefactoredFolder = (IFolder)element;
            try
            {
                mRefactoredFileList = mHelper.getListWithDependents( mRefactoredFolder, requiredType );
            }
            catch( CoreException e )
            {
                SearchTreePlugin.logError( getClass(),              
                                  e.getLocalizedMessage(), e );
                return false;
            }
            return !mRefactoredFileList.isEmpty();
        }
        if( element instanceof IFile )
        {
            mRefactoredFile = (IFile)element;
            Object destination = getArguments().getDestination();
            if( destination instanceof IContainer )
            {
                return mHelper.isRequiredResourceTypeWithDependents( mRefactoredFile, requiredType );
            }
        }
        return false;
    }

    /**
     * Runs as a pre-change, before the move itself, while the indexer and the paths still describe
     * the old locations.
     */
    public Change createPreChange( IProgressMonitor pm )
        throws CoreException, OperationCanceledException
    {
        if( pm == null )
        {
            pm = new NullProgressMonitor();
        }
        
        CompositeChange change = new CompositeChange( getName() );
        
        if( mRefactoredFileList != null )
        {
            try
            {
                pm.beginTask( "", mRefactoredFileList.size() );
                pm.subTask( getName() );
                
                for( IFile model : mRefactoredFileList )
                {
                    DocumentName newModelAbsolute = getNewNameAbsolute( model );
                    SubProgressMonitor spm = new SubProgressMonitor( pm, 1 );
                    // Multiple-file mode merges the edits for a dependent that references several
                    // moved models into one change.
                    mHelper.obtainReferenceChanges( change, model, newModelAbsolute, this, true, spm );
                }
            }
            finally
            {
                pm.done();
            }
            
        }
        // single file case
        else
        {
            try
            {
                pm.beginTask( "", 1 );
                pm.subTask( getName() );

                DocumentName newModelAbsolute = getNewNameAbsolute( mRefactoredFile );
                SubProgressMonitor spm = new SubProgressMonitor( pm, 1 );
                mHelper.obtainReferenceChanges( change, mRefactoredFile, newModelAbsolute, this, false, spm );
            }
            finally
            {
                pm.done();
            }
        }

        // Returns null when no dependent needs edits, so no empty change is contributed.
        if( change.getChildren().length > 0 )
        {
            return change;
        }
        else
        {
            return null;
        }
    }
    
    public RefactoringStatus checkConditions( IProgressMonitor pm,
                                              CheckConditionsContext context )
        throws OperationCanceledException
    {
        return null;
    }

    public Change createChange( IProgressMonitor pm )
        throws CoreException, OperationCanceledException
    {
        return null;
    }
    
    /**
     * @return the container of the moved model, <code>null</code> if the
     * arguments destination is not a <code>IContainer</code>.
     */ 
    private IContainer getDestination()
    {
        Object destination = getArguments().getDestination();
        if( !( destination instanceof IContainer ) )
        {
            return null;
        }
        
        return (IContainer)destination;
    }
    
    private DocumentName getNewNameAbsolute( IFile file )
    {
        return getNewName( file, true );
    }
    
    /**
     * Get the new name of the refactored model for which dependent changes
     * have to be obtained.
     * <p>If a folder is moved, the new name of the model is received by
     * removing the path segments in front of the moved folder from the
     * model path, and appending the resulting tail to the destination
     * container path.</p>
     * <p>If only a single file is refactored the new file name
     * is easier to obtain, since no file and container path composition
     * is necessary.</p>
     * 
     * @param file the target IFile of a refactor operation
     * @param absolute if <code>true</code> the absolute name is returned 
     * 
     */ 
    private DocumentName getNewName( IFile file, boolean absolute )
    {
        // Returns null when the destination is not a container or file is null.
        IContainer newDestination = getDestination();
        
        if( file == null || newDestination == null )
        {
            return null;
        }

        IPath newPath = null;

        if( mRefactoredFolder != null )
        {
            IPath folderPath = mRefactoredFolder.getProjectRelativePath();
            IPath filePath = file.getProjectRelativePath();
            // Keeps the moved folder's own name. Example: folder "a/b" and file "a/b/c/m.x" match
            // in two segments; removing one gives "b/c/m.x". With destination "/p2/d" the result
            // is "/p2/d/b/c/m.x".
            int matchSeg = folderPath.matchingFirstSegments( filePath );
            newPath = filePath.removeFirstSegments( matchSeg -1 );
        }
        else
        {
            // A single moved file keeps its name in the destination.
            newPath = new Path( file.getName() );
        }

        IPath result = null;
        if( absolute )
        {
            result = newDestination.getFullPath().append( newPath );
        }
        else
        {
            result = newDestination.getProjectRelativePath().append( newPath );
        }
        
        return PathUtil.toDocumentName( result );
    }
}
