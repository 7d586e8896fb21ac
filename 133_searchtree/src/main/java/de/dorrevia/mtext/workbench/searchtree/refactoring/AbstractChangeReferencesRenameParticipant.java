/*
 * Collects the reference-fixing text changes for a rename of a file, folder or project, using an
 * AbstractChangeReferencesHelper to edit the models that depend on each renamed model. init
 * records what is being renamed and gathers the models of the required type that have dependents.
 * For a project, it also gathers them from each of its fragment projects. createPreChange then
 * works out each model's new absolute name from the rename arguments and passes it to the helper.
 * All of the helper's edits go into one CompositeChange that runs before the rename itself.
 */
package de.dorrevia.mtext.workbench.searchtree.refactoring;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

/**
 * Abstract participant base class to handle document references
 * after IFile resources are renamed.
 * <p>The participant uses the 
 * <code>AbstractChangeReferencesHelper</code> to handle
 * the refactoring.</p>
 * 
 * @see org.eclipse.ltk.core.refactoring.participants.RenameParticipant
 */  
public abstract class AbstractChangeReferencesRenameParticipant 
                      extends RenameParticipant
{
    /**
     * Set only when a single IFile is renamed; that is the case where createPreChange finds
     * mRefactoredFileList still null.
     */
    private IFile mRefactoredFile;
    /**
     * The renamed folder or project; its path is the prefix that getNewName replaces in each
     * contained model's path.
     */
    private IContainer mRefactoredContainer;
    /**
     * Models under mRefactoredContainer that have dependents; stays null for a single-file rename.
     */
    private List<IFile> mRefactoredFileList;
    private AbstractChangeReferencesHelper mHelper;
    
    /**
     * One entry per fragment project of a renamed project, each with its models that have
     * dependents; entries are stored even when their list is empty.
     */
    private HashMap<IProject, List<IFile> > mFragmentsFileMap
        = new HashMap<IProject, List<IFile> >();

    /**
     * Returns whether the participant has work to do; any CoreException while visiting resources
     * is logged and turns into false.
     */
    public boolean init( Object element,
                         AbstractChangeReferencesHelper helper,
                         WorkbenchResourceType requiredType )
    {
        mHelper = helper;
            
        // Fragment projects are scanned before the project itself, so that their models can later
        // be renamed relative to the fragment project's own path.
        if( element instanceof IProject )
        {
            List<IProject> projectFragments 
                = WorkspaceResourceUtils.getFragmentProjects( (IProject)element ); 
            for( IProject project : projectFragments )
            {
                List<IFile> list = new ArrayList<IFile>();
                try
                {
                    list = mHelper.getListWithDependents( project, requiredType ); 
                    mFragmentsFileMap.put( project, list );
                }
                catch( CoreException e )
                {
                    SearchTreePlugin.logError( getClass(),              
                                      e.getLocalizedMessage(), e );
                    return false;
                }
            }
        }

        // A project is handled both here and above: its own models go into mRefactoredFileList
        // alongside the fragment map.
        if( element instanceof IFolder || element instanceof IProject ) 
        {
            mRefactoredContainer = (IContainer)element;
            try
            {
                mRefactoredFileList = mHelper.getListWithDependents( mRefactoredContainer, requiredType ); 
            }
            catch( CoreException e )
            {
                SearchTreePlugin.logError( getClass(),              
                              e.getLocalizedMessage(), e );
                return false;
            }
        }
        else
        {
            // For a single file, the answer comes straight from the helper: true only if the file
            // has the required type and has at least one dependent.
            if( element instanceof IFile )
            {
                mRefactoredFile = (IFile)element;
                return mHelper.isRequiredResourceTypeWithDependents( mRefactoredFile, requiredType );
            }
        }
        // Because the map counts fragment projects, not files, a project with any fragment project
        // returns true even if no model was found.
        if( mFragmentsFileMap.isEmpty() && mRefactoredFileList.isEmpty() )
        {
            return false;
        }
        return true;
    }

    /**
     * Returns null when no dependent needed an edit, so that the refactoring gets no empty change.
     */
    public Change createPreChange( IProgressMonitor pm )
        throws CoreException, OperationCanceledException
    {
        if( pm == null )
        {
            pm = new NullProgressMonitor();
        }
        
        CompositeChange change = new CompositeChange( getName() );
        
        // Fragment models go into the same CompositeChange as the project's own models, so a
        // dependent that refers to both gets its edits collected in one place.
        if( !mFragmentsFileMap.isEmpty() )
        {
            try
            {
                pm.beginTask( "", mFragmentsFileMap.size() );
                pm.subTask( getName() );
                
                for( Map.Entry<IProject,List<IFile>> entry : mFragmentsFileMap.entrySet() )
                {
                    IProject fragProject = entry.getKey();
                    List<IFile> list = entry.getValue();
                    
                    // Each fragment project takes one unit of the outer monitor, and that unit is
                    // split again over its models.
                    SubProgressMonitor spm = new SubProgressMonitor( pm, 1 );
                    spm.beginTask( "", list.size() );
                
                    for( IFile model : list )
                    {
                        // The fragment project is passed as the container, so the model's path
                        // prefix up to the fragment project is replaced by the new name.
                        DocumentName newModelAbsolute = getNewNameAbsolute( model, fragProject );
                        SubProgressMonitor spm2 = new SubProgressMonitor( spm, 1 );
                        mHelper.obtainReferenceChanges( change, model, newModelAbsolute, this, true, spm2 );
                    }
                    spm.done();
                }
            }
            finally
            {
                pm.done();
            }
            
        }
        
        // multipleFiles is true here, so the helper reuses the TextFileChange it already made for
        // a dependent instead of adding a second one for the same file.
        if( mRefactoredFileList != null )
        {
            try
            {
                pm.beginTask( "", mRefactoredFileList.size() );
                pm.subTask( getName() );
                
                for( IFile model : mRefactoredFileList )
                {
                    DocumentName newModelAbsolute = getNewNameAbsolute( model, mRefactoredContainer );
                    SubProgressMonitor spm = new SubProgressMonitor( pm, 1 );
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
                // Single-file path: no container, and multipleFiles is false, so each dependent's
                // change comes only from the refactoring or is created fresh.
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
        // An empty CompositeChange is turned into null.
        if( change.getChildren().length > 0 )
        {
            return change;
        }
        else
        {
            return null;
        }
    }

    /**
     * No extra conditions are checked; a null status is returned.
     */
    public RefactoringStatus checkConditions( IProgressMonitor pm,
                                              CheckConditionsContext context )
        throws OperationCanceledException
    {
        return null;
    }

    /**
     * All edits are contributed through createPreChange, so nothing is added after the rename.
     */
    public Change createChange( IProgressMonitor pm )
        throws CoreException, OperationCanceledException
    {
        return null;
    }

    /**
     * A null container selects the single-file branch of getNewName.
     */
    private DocumentName getNewNameAbsolute( IFile file )
    {
        return getNewName( file, null, true );
    }

    private DocumentName getNewNameAbsolute( IFile file, IContainer container )
    {
        return getNewName( file, container, true );
    }

    /**
     * Get the new name of the refactored model for which dependent changes
     * have to be found.
     * <p>If several models are refactored at once, the new name of the
     * model is received by removing the common prefix path of
     * container path and model path, and adding the resulting tail
     * to the renamed container path.</p>
     * <p>If only a single file is refactored the new file name
     * is easier to obtain, since no file and container path composition
     * is necessary.</p>
     * 
     * @param file the target IFile of a refactor operation
     * @param container the renamed container or <code>null</code> if a single file is renamed
     * @param absolute if <code>true</code> the absolute name is returned 
     * 
     */ 
    private DocumentName getNewName( IFile file, IContainer container, boolean absolute )
    {
        // Returns null for a null file; the single-file path in createPreChange passes that null
        // on to obtainReferenceChanges, which returns without doing anything.
        if( file == null )
        {
            return null;
        }
        // The new last segment for the renamed resource, taken from the rename arguments.
        String newName = getArguments().getNewName();

        // Several models are refactored at once
        IPath newPath = null;
        // Example: container /p/a/b, file /p/a/b/c/f.x, new name nb gives matchSeg 3, end c/f.x,
        // renamed /p/a/nb, result /p/a/nb/c/f.x.
        if( container != null )
        {
            IPath folderPath = null;
            IPath modelPath = null;
            if( absolute )
            {
                folderPath = container.getFullPath();
                modelPath = file.getFullPath();
            }
            else
            {
                folderPath = container.getProjectRelativePath();
                modelPath = file.getProjectRelativePath();
            }
            
            // folder path:       '/projectname/gen1/gen2/containerName'
            // model path: '/projectname/gen1/gen2/containerName/childContainerName/fileName' 
            int matchSeg = folderPath.matchingFirstSegments( modelPath );

            // end:  '/childContainerName/fileName'
            IPath end = modelPath.removeFirstSegments( matchSeg );

            // renamed: '/projectname/gen1/gen2/newContainerName'
            IPath renamed = folderPath.removeLastSegments( 1 );
            // For a project, removing the last segment leaves the root path, so the result starts
            // with the new project name.
            renamed = renamed.append( newName );
            newPath = renamed.append( end );
        }

        // A single file is refactored
        else
        {
            // The renamed file stays in its parent; its new path is that of the sibling named
            // newName, as returned by WorkspaceResourceUtils.getFile.
            IContainer con = file.getParent();
            IFile f = WorkspaceResourceUtils.getFile( con, newName );
            if( absolute )
            {
                newPath = f.getFullPath();
            }
            else
            {
                newPath = f.getProjectRelativePath();
            }
        }
                
        // In createPreChange, absolute is always true, so this conversion is always applied to a
        // full workspace path.
        return PathUtil.toDocumentName( newPath );
    }
}
