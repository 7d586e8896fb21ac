/*
 * Opens the history dialog of the resource hierarchy view, preferring the active part and
 * otherwise looking the view up on the active page.
 */
package de.dorrevia.mtext.workbench.datadictionary.handler;

import de.dorrevia.mtext.workbench.datadictionary.search.ui.ResourceHierarchyView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.Workbench;

public class ShowHierarchyHistoryHandler extends AbstractHandler implements IHandler
{
    public ShowHierarchyHistoryHandler()
    {
        // Starts disabled; enablement changes only through setEnabled with a Boolean.
        setEnabled(Boolean.FALSE);
    }
    
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IWorkbenchWindow activeWorkbenchWindow = Workbench.getInstance().getActiveWorkbenchWindow();
        
        IWorkbenchPart part = activeWorkbenchWindow.getActivePage().getActivePart();
        
        ResourceHierarchyView view = null;
        if (part instanceof ResourceHierarchyView)
        {
            view = (ResourceHierarchyView)part;
        }
        else
        {
            // findView returns null when the view is not open on the page, and then nothing
            // happens.
            view = (ResourceHierarchyView)activeWorkbenchWindow.getActivePage().findView("de.dorrevia.mtext.workbench.datadictionary.ResourceHierarchyView");
        }
        if (view != null)
        {
            view.showHistoryDialog();
        }
        
        return null;
    }

    @Override
    public void setEnabled(Object evaluationContext)
    {
        // Evaluation contexts that are not Boolean, such as the contexts the workbench passes,
        // leave enablement unchanged, so only explicit Boolean calls enable or disable this
        // handler.
        if (evaluationContext instanceof Boolean)
            setBaseEnabled((Boolean)evaluationContext);
    }
}
