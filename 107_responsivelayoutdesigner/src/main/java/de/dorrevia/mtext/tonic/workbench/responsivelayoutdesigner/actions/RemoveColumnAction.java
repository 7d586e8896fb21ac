/*
 * Action that deletes one GridColumn, given at construction. It asks the editor's
 * ResponsiveLayoutModelCommandProvider adapter for a delete command for that column and executes
 * it on the part's command stack.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions;

import de.dorrevia.mtext.tonic.responsive.GridColumn;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors.ResponsiveLayoutModelCommandProvider;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;

/**
 * Action for deleting columns in container region responsive layouts
 */
public class RemoveColumnAction extends WorkbenchPartAction {

    /**
     * Final, so each instance deletes only this column. Deleting another column needs a new
     * action.
     */
    private final GridColumn mColumn;

    public RemoveColumnAction(final ResponsiveLayoutDesignerGraphicalEditor part, GridColumn column) {
        super(part);
        mColumn = column;
    }

    // Todo text + description

    @Override
    protected boolean calculateEnabled() {
        // No check is made here, and the provider's command is executed as it is returned.
        return true;
    }    

    @Override
    public void run() {
        ResponsiveLayoutModelCommandProvider provider = (ResponsiveLayoutModelCommandProvider) ((ResponsiveLayoutDesignerGraphicalEditor)(super.getWorkbenchPart())).getAdapter(ResponsiveLayoutModelCommandProvider.class);
        // If the editor has no provider adapter, run does nothing.
        if (provider != null) {
            Command addColumnCommand = provider.getDeleteColumnCommand(mColumn);
            execute(addColumnCommand);
        }
    }
}
