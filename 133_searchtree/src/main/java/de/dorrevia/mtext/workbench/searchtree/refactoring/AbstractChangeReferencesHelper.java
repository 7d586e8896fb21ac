package de.dorrevia.mtext.workbench.searchtree.refactoring;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEditGroup;
import org.eclipse.ui.editors.text.TextFileDocumentProvider;

/**
 * Abstract help class for rename/move participants
 * to handle text changes of referenced documents after refactoring.
 */ 
public abstract class AbstractChangeReferencesHelper
{
    /**
     * Names of the model being processed, set on each call to obtainReferenceChanges. Both the
     * project-relative and the absolute form are kept because a dependent may reference either
     * one.
     */
    private DocumentName mRefactoredFile;
    private DocumentName mRefactoredFileAbsolute;
    private DocumentName mNewFile;
    private DocumentName mNewFileAbsolute;

    /**
     * Changes created in multiple-file mode, keyed by dependent. A dependent that references
     * several refactored models then collects all its edits in one change. Only changes already
     * added to the result change are stored here.
     */
    private HashMap<IFile,TextFileChange> mChangesMap
        = new HashMap<IFile,TextFileChange>();
    /**
     * Edit tree and change of the dependent being checked. addReplaceEdit writes into them, so
     * they only hold meaningful values while checkReferences runs.
     */
    private MultiTextEdit mEdit;
    private TextFileChange mChange;

    static List<IFile> getDependents( IFile file )
    {
        return DataDictionary.getDefault().getIndexer()
                      .getModelDependents(null, file);
    }

    /**
     * Get the text changes necessary to change references to 'refactoredFile'
     * after refactoring will move/rename 'refactoredFile'
     * to 'newFileAbsolute'.
     * <p>New text changes are registered at 'resultChange' , if 
     * references of at least one dependent model are changed.</p>
     * <p>If the refactoring of the participant provides
     * <code>TextFileChange</code> elements for dependent models already,
     * those changes are modified to change the document references too.</p>
     * <p>Normally this method is called by a participant of an
     * executed refactoring to obtain changes for document
     * references to reflect the executed refactoring.</p>
     * 
     * @param resultChange the change new text changes are added to
     * @param refactoredFile target IFile of a refactoring
     * @param newFileAbsolute the new absolute name of the refactored model
     * @param refactoringParticipant the refactoring participant calling this method
     * @param multipleFiles if <code>true</code>, several models are refactored
     *        at once
     * @param pm a progress monitor or <code>null</code> if monitoring is not desired
     * @throws CoreException
     */
    void obtainReferenceChanges( CompositeChange resultChange,
                                 IFile refactoredFile,
                                 DocumentName newFileAbsolute,
                                 RefactoringParticipant refactoringParticipant,
                                 boolean multipleFiles,
                                 IProgressMonitor pm )
        throws CoreException
    {
        // Missing arguments add nothing and leave the fields from a previous call as they were.
        if( resultChange == null ||
            refactoredFile == null ||
            newFileAbsolute == null ||
            refactoringParticipant == null )
        {
            return;
        }
        // A relative target name is only logged, and no change is added.
        if( !newFileAbsolute.getFolderName().isAbsolute() )
        {
            SearchTreePlugin.logError( getClass(), "Document name must consist of " +
                          "absolute folder name!", null );
            return;
        }
        
        if( pm == null )
        {
            pm = new NullProgressMonitor();
        }
        
        mRefactoredFile = PathUtil.toDocumentName( refactoredFile.getProjectRelativePath() );
        // In a fragment project the absolute name is resolved against the fragment host, so
        // references written with the host path still match.
        if( WorkspaceResourceUtils.isFragmentProject( refactoredFile.getProject() ) )
        {
            mRefactoredFileAbsolute = getWithoutFragments( refactoredFile );
        }
        else
        {
            mRefactoredFileAbsolute = PathUtil.toDocumentName( refactoredFile.getFullPath() );
        }
        mNewFileAbsolute = newFileAbsolute;

        // Relative references need the project-relative form. It is built from the new absolute
        // folder without its project part, plus the file name.
        FolderName projectRelativePath
            = newFileAbsolute.getFolderName().getProjectRelativePath();
        mNewFile = new DocumentName( projectRelativePath, newFileAbsolute.getName() );
        
        List<IFile> depedents = getDependents( refactoredFile );

        TextFileChange textFileChange = null;

        pm.beginTask( "", depedents.size() );
        for( IFile dependent : depedents )
        {
            boolean newChange = false;
            // Each dependent gets its own provider, disconnected in finally so the document is
            // released even when checkReferences throws.
            TextFileDocumentProvider provider = new TextFileDocumentProvider();
            provider.connect( dependent );
            try
            {
                IDocument dependentDocument = provider.getDocument( dependent );
                // If the refactoring already holds a change for this dependent, the reference
                // edits go into it, so both sets of edits are applied together. Any other change
                // type fails the cast.
                textFileChange
                    = (TextFileChange)refactoringParticipant.getProcessor()
                                              .getRefactoring().getTextChange( dependent );
                // In a multiple-file run, a dependent already changed for an earlier model gets
                // its further edits in that same change.
                if( textFileChange == null && multipleFiles )
                {
                    textFileChange = mChangesMap.get( dependent );
                }

                if( textFileChange == null )
                {
                    // Initialize a new TextFileChange
                    textFileChange = new TextFileChange( dependent.getName(), dependent );
                    mEdit = new MultiTextEdit();
                    textFileChange.setEdit( mEdit );
                    newChange = true;
                }
                else
                {
                    // An existing change must have a MultiTextEdit root, otherwise the cast fails.
                    mEdit = (MultiTextEdit)textFileChange.getEdit();
                }

                // These must be set before checkReferences, because addReplaceEdit adds to mChange
                // and mEdit.
                mChange = textFileChange;
                checkReferences( dependentDocument );

                // Only a change created here is added, and only if checkReferences produced edits.
                // Reused changes are already registered with the refactoring or with resultChange.
                if( newChange )
                {
                    if( textFileChange.getEdit().hasChildren() )
                    {
                        resultChange.add( textFileChange );
                        if( multipleFiles )
                        {
                            mChangesMap.put( dependent, textFileChange );
                        }
                    }
                }
                pm.worked( 1 );
            }
            finally
            {
                provider.disconnect( dependent );
            }
        }
        pm.done();
    }

    /**
     * Example: file "a/m.x" in a fragment project whose host is "host" gives "/host/a/m.x",
     * whether or not that file exists in the host.
     */
    private DocumentName getWithoutFragments( IFile file )
    {
        IPath relPath = file.getProjectRelativePath();
        IProject fragmentHost = WorkspaceResourceUtils.getFragmentHost( file.getProject() );
        IFile f = fragmentHost.getFile( relPath );
        IPath path = f.getFullPath();
        return PathUtil.toDocumentName( path );
    }

    /**
     * Check the reference of the given document.
     * <p><code>addReplaceEdit</code> is used to register a text change
     * under this method if necessary.</p> 
     * 
     * @param document a document which is a dependent of the refactored model
     * @throws CoreException
     */ 
    protected abstract void checkReferences( IDocument document ) throws CoreException;
    
    /**
     * Check whether the given name references the refactored model
     * by its project relative or its absolute name.
     * 
     * @param originalReference the name to check
     * @return <code>true</code>, if the name refers to the refactored model
     */ 
    protected boolean equalsWithRefactoredFile( DocumentName originalReference )
    {
        // No refactored model is set before the first call of obtainReferenceChanges that gets
        // past its argument checks.
        if( mRefactoredFile == null || mRefactoredFileAbsolute == null )
        {
            return false;
        }
        if( mRefactoredFile.equals( originalReference ) ||
            mRefactoredFileAbsolute.equals( originalReference ) )
        {
            return true;
        }
        return false;
    }

    private boolean isAbsoluteReference( DocumentName reference )
    {
        return reference.getFolderName().isAbsolute();
    }

    /**
     * Replaces a reference found in a dependent. An absolute reference always gets the new
     * absolute name. A relative one gets the new project-relative name, and is left alone when
     * that name is unchanged, e.g. when a model moves to another project under the same relative
     * path.
     */
    protected void addReplaceEditReference( int offset,
                                            int length,
                                            DocumentName originalReference,
                                            int line )
    {
        if( isAbsoluteReference( originalReference ) )
        {
            String ref = mNewFileAbsolute.toReference( true, true );
            addReplaceEdit( offset, length, ref, line );
        }
        else
        {
            if( !originalReference.equals( mNewFile ) )
            {
                String ref = mNewFile.toReference();
                addReplaceEdit( offset, length, ref, line );
            }
        }
    }

    /**
     * Add a change to the document of the currently processed model.
     * 
     * @param region the text region to replace
     * @param text the new text for the region
     * @param line the start line of the region
     */
    protected void addReplaceEdit( IRegion region, String text, int line )
    {
        addReplaceEdit( region.getOffset(), region.getLength(), text, line );
    }

    /**
     * Each edit gets its own group, labelled with its line, for the preview. Edits on one
     * dependent must not overlap, since MultiTextEdit.addChild throws MalformedTreeException for
     * overlapping children.
     */
    protected void addReplaceEdit( int offset, int length, String text, int line )
    {
        ReplaceEdit re = new ReplaceEdit( offset, length, text );
        String name = Messages.format( "AbstractChangeReferencesHelper.CHANGE_REFERENCE",
                                        line );
        mChange.addTextEditGroup( new TextEditGroup( name, re ) );
        mEdit.addChild( re );
    }
        
    /**
     * True only for a file of the required type that at least one model depends on.
     */
    boolean isRequiredResourceTypeWithDependents( IFile file,
                                                  WorkbenchResourceType reqType )
    {
      if( reqType.equals( WorkbenchResourceType.getResourceType( file ) ) )
      {
          List<IFile> depedents = getDependents( file );
          return !depedents.isEmpty();
      }
      return false;
    }

    /**
     * Visits root itself and every resource below it.
     */
    List<IFile> getListWithDependents( IResource root,
                                       WorkbenchResourceType reqType ) throws CoreException
    {
        ListFilesWithDependents list = new ListFilesWithDependents( reqType );
        root.accept( list );
        return list.fetchList();
    }
    
    private class ListFilesWithDependents implements IResourceVisitor
    {
        private List<IFile> mRefactoredFileList = new ArrayList<IFile>();
        private WorkbenchResourceType mRequiredType;
        
        ListFilesWithDependents( WorkbenchResourceType reqType )
        {
            mRequiredType = reqType;
        }
        
        /**
         * Always returns true so every folder is entered. With a null type nothing is collected.
         */
        public boolean visit( IResource resource ) throws CoreException
        {
            if( resource instanceof IFile )
            {
                IFile file = (IFile)resource;
                if( mRequiredType != null )
                {
                    if( isRequiredResourceTypeWithDependents( file, mRequiredType ) )
                    {
                        mRefactoredFileList.add(file);
                    }
                }
            }
            return true;
        }
        
        List<IFile> fetchList()
        {
            return mRefactoredFileList;
        }
    }
    
    public DocumentName getRefactoredFile()
    {
        return mRefactoredFile;
    }

    public DocumentName getRefactoredFileAbsolute()
    {
        return mRefactoredFileAbsolute;
    }

    public DocumentName getNewFile()
    {
        return mNewFile;
    }

    public DocumentName getNewFileAbsolute()
    {
        return mNewFileAbsolute;
    }
}
