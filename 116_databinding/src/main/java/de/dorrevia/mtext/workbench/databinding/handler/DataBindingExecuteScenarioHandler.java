/*
 * A command handler that runs the data binding scenario of the active workbench part when that
 * part is a DataBindingScenarioView. With any other active part it does nothing, and in both cases
 * it returns null.
 */
package de.dorrevia.mtext.workbench.databinding.handler;

import de.dorrevia.mtext.workbench.databinding.views.DataBindingScenarioView;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class DataBindingExecuteScenarioHandler extends AbstractHandler {
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
        IWorkbenchPage page = window.getActivePage();
        IWorkbenchPart part = page.getActivePart();
        // Other active parts are ignored.
        if (part instanceof DataBindingScenarioView) {
            ((DataBindingScenarioView) part).executeDataBindingScenario();
        }
        return null;
    }
}
