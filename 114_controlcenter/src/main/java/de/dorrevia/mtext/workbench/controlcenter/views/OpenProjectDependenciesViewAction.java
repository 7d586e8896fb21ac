/*
 * View action delegate that remembers the latest selection. When run, it opens the project
 * dependencies view and hands it that selection as input.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class OpenProjectDependenciesViewAction
        implements IViewActionDelegate
{

    private ISelection mSelection;

    @Override
    public void run(IAction action)
    {
        try
        {
            // showView opens or activates the view by its id. The cast requires that id to be
            // registered for ProjectDependenciesView.
            ProjectDependenciesView pdw = (ProjectDependenciesView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("de.dorrevia.mtext.workbench.controlcenter.projectDependenciesView"); //$NON-NLS-1$
            pdw.setViewerInput(mSelection);
        }
        catch (PartInitException e)
        {
            ControlCenterPlugin.logError(getClass(), e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
        // Stored as given, and possibly null before the first selection event; run passes it on
        // unchanged.
        this.mSelection = selection;
    }

    @Override
    public void init(IViewPart view)
    {
    }
}
