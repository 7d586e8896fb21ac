/*
 * Shared base for commands that act on one resource selected in the Project Explorer. Subclasses
 * implement execute and call getSelectedResource, which goes from the active workbench window to
 * its active part and reads that part's viewer selection. The remaining IHandler methods are fixed
 * stubs, so the handler always reports itself enabled and handled and keeps no listeners.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandlerListener;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.navigator.resources.ProjectExplorer;

public abstract class AbstractIgnoreListHandler implements IHandler
{
    /**
     * Listeners are dropped because enablement is fixed at true, so no handler-change event is
     * ever sent.
     */
    @Override
    public void addHandlerListener(IHandlerListener handlerListener)
    {
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean isHandled()
    {
        return true;
    }

    @Override
    public void removeHandlerListener(IHandlerListener handlerListener)
    {
    }

    /**
     * @return the selected resource or null if none is selected
     */
    protected IResource getSelectedResource()
    {
        Workbench workbench = Workbench.getInstance();
        IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
        if (activeWindow != null)
        {
            IPartService partService = activeWindow.getPartService();
            IWorkbenchPart activeWorkbenchPart = partService.getActivePart();

            // Any other active part, such as an editor or another view, gives null even if it has
            // a resource selected.
            if (activeWorkbenchPart instanceof ProjectExplorer)
            {
                ProjectExplorer projectExplorer = (ProjectExplorer)activeWorkbenchPart;
                CommonViewer viewer = projectExplorer.getCommonViewer();

                IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
                // An empty or multiple selection also gives null; for example, two selected files
                // yield no resource.
                if (selection.size() == 1 && selection.getFirstElement() instanceof IResource)
                {
                    // The single selected element is an IResource; other elements yield null.
                    IResource resource = (IResource)selection.getFirstElement();
                    return resource;
                }
            }
        }
        return null;
    }
}
