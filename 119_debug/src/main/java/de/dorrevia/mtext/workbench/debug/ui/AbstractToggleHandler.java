/*
 * Turns a boolean setting into a checkable command: each execution flips the value held by the
 * subclass through isValue and setValue, then makes the change visible. That takes two steps.
 * Debug views with a selection are told their selected element changed. The command's UI elements
 * are then refreshed so updateElement re-reads the value into their checked state.
 */
package de.dorrevia.mtext.workbench.debug.ui;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.commands.IHandler2;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.menus.UIElement;

/**
 * A command handler to toggle the value of a M-Text debug setting.
 *
 */

public abstract class AbstractToggleHandler extends AbstractHandler implements IHandler, IHandler2, IElementUpdater {

    /**
     * Passed to refreshElements so only UI elements bound to this command are updated.
     */
    private final String mCommandId;

    /**
     * 
     * @param commandId
     *        ID of the command this handler is intended for
     */
    protected AbstractToggleHandler(String commandId) {
        mCommandId = commandId;
    }

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        // The toggled value is discarded; the handler returns null as its result.
        execute();
        return null;
    }

    /**
     * Toggles the value of the setting.
     *
     * @return the new value
     */
    private boolean execute() {
        // Read, invert, store, then refresh; refreshing before setValue would show the old state.
        boolean result = !isValue();
        setValue(result);
        refreshUI();
        return result;
    }

    abstract boolean isValue();

    abstract void setValue(boolean value);
    
    /**
     * Refreshes the UI after the settings have been changed.
     */
    private void refreshUI() {
        Workbench workbench = Workbench.getInstance();
        IWorkbenchWindow[] workbenchWindows = workbench.getWorkbenchWindows();
        for (int i = 0; i < workbenchWindows.length; i++) {
            IWorkbenchWindow window = workbenchWindows[i];
            IWorkbenchPage[] pages = window.getPages();
            for (int j = 0; j < pages.length; j++) {
                IWorkbenchPage page = pages[j];
                // Windows or pages without the debug view open are skipped.
                IViewPart view = page.findView(IDebugUIConstants.ID_DEBUG_VIEW);
                if (view != null) {
                    ISelectionProvider selectionProvider = view.getSite().getSelectionProvider();
                    ISelection selection = selectionProvider.getSelection();
                    if (selection instanceof TreeSelection && !selection.isEmpty()) {
                        TreeSelection treeSelection = (TreeSelection) selection;
                        Object element = treeSelection.getFirstElement();
                        // A CHANGE event with CONTENT detail on the first selected element makes
                        // the debug views re-render that element; empty or non-tree selections
                        // trigger no event.
                        DebugPlugin.getDefault().fireDebugEventSet(
                                new DebugEvent[]{new DebugEvent(element, DebugEvent.CHANGE, DebugEvent.CONTENT)});
                    }
                }
            }
        }
        ICommandService service = (ICommandService) Workbench.getInstance().getService(ICommandService.class);
        service.refreshElements(mCommandId, null);
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.ui.commands.IElementUpdater#updateElement(org.eclipse.ui.menus
     * .UIElement, java.util.Map)
     */
    public void updateElement(UIElement element, Map parameters) {
        // Called by the command service after refreshElements, copying the current value into the
        // checked state.
        element.setChecked(isValue());
    }
}
