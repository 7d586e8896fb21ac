/*
 * Opens the resource hierarchy view for the files the user has selected. The static
 * findSelectedFiles overloads turn a selection into a list of files and are shared with the
 * reference search handler and the selection tester. The overload without arguments reads the
 * active window's current selection, and the one taking a selection uses the given one. Both
 * delegate to the three-argument version.
 */
package de.dorrevia.mtext.workbench.datadictionary.handler;

import de.dorrevia.mtext.workbench.datadictionary.search.ui.ResourceHierarchyView;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.internal.Workbench;

public class OpenResourceHierarchyHandler extends AbstractHandler implements IHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IWorkbenchWindow activeWorkbenchWindow = Workbench.getInstance().getActiveWorkbenchWindow();

        // Files are collected before showView, because showView activates the hierarchy view,
        // which would then become the source of the window's selection.
        ArrayList<IFile> files = findSelectedFiles();
        
        IWorkbenchPage activePage = activeWorkbenchWindow.getActivePage();
        // With no active page nothing is shown, and the command returns normally.
        if (activePage != null)
        {
            ResourceHierarchyView view;
            try
            {
                view = (ResourceHierarchyView)activePage.showView("de.dorrevia.mtext.workbench.datadictionary.ResourceHierarchyView");
            }
            catch (PartInitException e)
            {
                throw new ExecutionException(e.getMessage(), e);
            }
            // The view gets an empty array when nothing resolved to a file.
            view.setInput(files.toArray(new IFile[0]));
        }

        return null;
    }
    
    static ArrayList<IFile> findSelectedFiles()
    {
        IWorkbenchWindow activeWorkbenchWindow = Workbench.getInstance().getActiveWorkbenchWindow();
        ISelectionService selectionService = activeWorkbenchWindow.getSelectionService();
        ISelection selection = selectionService.getSelection();
        
        return findSelectedFiles(activeWorkbenchWindow, selection);
    }
    
    static ArrayList<IFile> findSelectedFiles(ISelection selection)
    {
        IWorkbenchWindow activeWorkbenchWindow = Workbench.getInstance().getActiveWorkbenchWindow();
        return findSelectedFiles(activeWorkbenchWindow, selection);
    }
    
    /**
     * Only structured selections are read. Each element is kept if it is an IFile or adapts to an
     * IResource that is an IFile, so folders and projects are dropped.
     */
    static ArrayList<IFile> findSelectedFiles(IWorkbenchWindow activeWorkbenchWindow, ISelection selection)
    {
        ArrayList<IFile> files = new ArrayList<>();
        
        if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection)
        {
            for (Iterator<?> it = ((IStructuredSelection)selection).iterator(); it.hasNext();)
            {
                Object next = it.next();
                if (next instanceof IFile)
                {
                    files.add((IFile)next);
                }
                else if (next instanceof IAdaptable)
                {
                    IResource f = (IResource)((IAdaptable)next).getAdapter(IResource.class);
                    if (f instanceof IFile)
                    {
                        files.add((IFile)f);
                    }
                }
            }
        }

        // Falls back to the active part only when the selection gave no file. A text selection in
        // an editor, for example, gives no file in the loop above, so the editor's own file is
        // used if the editor adapts to one.
        if (files.isEmpty() && activeWorkbenchWindow != null)
        {
            IWorkbenchPart activePart = activeWorkbenchWindow.getPartService().getActivePart();
            if (activePart instanceof IAdaptable)
            {
                IResource f = (IResource)((IAdaptable)activePart).getAdapter(IResource.class);
                if (f instanceof IFile)
                {
                    files.add((IFile)f);
                }
            }
        }
        return files;
    }
}
