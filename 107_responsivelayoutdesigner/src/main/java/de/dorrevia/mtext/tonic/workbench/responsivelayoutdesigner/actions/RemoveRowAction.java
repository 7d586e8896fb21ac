/*
 * Action that deletes one GridRow, fixed at construction. It asks the editor's
 * ResponsiveLayoutModelCommandProvider adapter for a delete command for that row and executes the
 * command on the part's command stack.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.responsive.GridRow;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for deleting rows in responsive layouts
 */
public class RemoveRowAction extends WorkbenchPartAction {

    /**
     * Final, so each instance deletes only this row.
     */
    private final GridRow mRow;

    public RemoveRowAction(final ResponsiveLayoutDesignerGraphicalEditor part, GridRow Row) {
        super(part);
        mRow = Row;
    }

    // Todo text + description

    @Override
    protected boolean calculateEnabled() {
        // No check is made here.
        return true;
    }    

    @Override
    public void run() {
        ResponsiveLayoutModelCommandProvider provider = (ResponsiveLayoutModelCommandProvider) ((ResponsiveLayoutDesignerGraphicalEditor)(super.getWorkbenchPart())).getAdapter(ResponsiveLayoutModelCommandProvider.class);
        // If the editor has no provider adapter, run does nothing.
        if (provider != null) {
            Command addRowCommand = provider.getDeleteRowCommand(mRow);
            execute(addRowCommand);
        }
    }
}
