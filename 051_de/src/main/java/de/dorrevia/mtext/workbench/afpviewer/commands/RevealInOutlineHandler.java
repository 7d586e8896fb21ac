/*
 * A command handler that takes the marker behind the first element of the active tree selection
 * and turns its resource into a path. It then looks for an open AFPViewerEditor whose input has
 * that same path and moves that editor to the marker. Workspace files are compared by their
 * workspace full path, external files by their URI path. The editor that is found is kept in
 * mEditor, which is reset at the start of each call. Every path through execute returns null.
 */
package de.dorrevia.mtext.workbench.afpviewer.commands;

import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.internal.resources.File;
import org.eclipse.core.internal.resources.WorkspaceRoot;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public class RevealInOutlineHandler extends AbstractHandler
{
	/**
	 * Editor matched by the latest execute call, or null if none matched; it is cleared first so a
	 * previous run's editor is never reused.
	 */
	private AFPViewerEditor mEditor;
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException 
	{
		mEditor = null;
		IMarker marker = null;
		StringBuilder targetPath = new StringBuilder();
		IEditorReference editorRef = null;
		
        // Only a TreeSelection whose first element adapts to IMarker goes further; any other
        // selection leaves marker null and the handler returns.
        ISelection selection = HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().getSelection();        
        if (selection instanceof TreeSelection) 
        {
        	TreeSelection mTreeSelection = (TreeSelection) selection;
        	Object element = mTreeSelection.getFirstElement();
        	
        	if(element instanceof IAdaptable) 
        	{
        	    IAdaptable adaptable = (IAdaptable)element;        	    
        	    marker = adaptable.getAdapter(IMarker.class);
        	}    
        }
        
        if(marker == null) {
        	// no marker selected
        	return null;
        }
		
        try 
        {
			// A marker on the workspace root carries its file's folder and name in two
			// attributes. They are joined as a file URI's path, the form a file opened from
			// outside the workspace has: "/home/u/docs" and "a.afp" give "/home/u/docs/a.afp".
			if(marker.getResource() instanceof WorkspaceRoot) 
			{
				targetPath.append(new java.io.File((String) marker.getAttribute(AFPViewerEditor.getPathField()),
						(String) marker.getAttribute(AFPViewerEditor.getResourceField())).toURI().getPath());
			}
			else if(marker.getResource() instanceof File) 
			{    
				File file = (File) marker.getResource();
				// Markers on workspace files use the workspace-relative full path, such as
				// "/proj/a.afp", the same form that FileEditorInput yields below.
				targetPath.append(file.getFullPath().toString());
			} else {
				// Markers on other resources, such as folders or projects, have no file to reveal.
				return null;
			}
		}
        catch (CoreException e) 
        {
			AFPViewerPlugin.logError(RevealInOutlineHandler.class, "Error retrieving marker attribute \"" + 
										AFPViewerEditor.getPathField() + "\" or \"" + 
										AFPViewerEditor.getResourceField() + "\"", e);
			return null;
		} 
        
        for (IEditorReference editorReference : HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().getEditorReferences()) 
        {
			try 
			{						
				IEditorInput editorInput = editorReference.getEditorInput();
				// Inputs of any other type leave path empty, so they match only an empty target.
				StringBuilder path = new StringBuilder();
				
				if(editorInput instanceof FileEditorInput) 
				{
					FileEditorInput fileEditorInput = (FileEditorInput) editorInput; 
					path.append(fileEditorInput.getFile().getFullPath().toString());
				}
				else if(editorInput instanceof FileStoreEditorInput) 
				{
					FileStoreEditorInput fileStoreEditorInput = (FileStoreEditorInput) editorInput; 
					path.append(fileStoreEditorInput.getURI().getPath());
				}			
				
				if(!targetPath.toString().equals(path.toString())) 
				{
					continue;
				}
					
				// With false, an editor that has not been restored yet is not created; null then
				// fails the type check below and ends the handler.
				IEditorPart editorPart = editorReference.getEditor(false);
				
				// The first editor whose path matches decides the outcome: if it is another editor
				// type, the search stops even if an AFPViewerEditor on the same file comes later.
				if(editorPart instanceof AFPViewerEditor)
				{				
					mEditor = (AFPViewerEditor) editorPart;
					editorRef = editorReference;
					break;
				}
				else 
				{
					// no AFPViewer, nothing to do
					return null;
				}
			} 
			catch (PartInitException e) 
			{
				// A reference whose input fails is logged and skipped, so the search goes on with
				// the next editor.
				AFPViewerPlugin.logError(RevealInOutlineHandler.class, "Error retrieving editor input", e);
			}        	
		}
        
        if(mEditor != null) 
        {
        	// switch the outline view to tree
        	
	        if(mEditor.getAFPOutlinePage() != null && mEditor.getAFPOutlinePage().isSimpleDom()) 
	        {
	        	mEditor.getAFPOutlinePage().switchOutLine(true);	        	
	        }
	        mEditor.gotoMarker(marker);				
			// Brings the matched editor into view after it has moved to the marker.
			HandlerUtil.getActiveWorkbenchWindow(event).getActivePage().showEditor(editorRef);
        }
        
		return null;
	}
}
